/*
 * Counts calls per prompt in AppParameters and opens a rating or share page with ACTION_VIEW on
 * every tenth call; the two prompts keep separate counters.
 */
package com.VelriRen.security.app.lock.ranking;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.VelriRen.security.app.lock.AppParameters;

/**
 * Every tenth call opens a page to rate or share the app; the caller is finishing, so no dialog.
 */
public class RankingSystem {

    public static void ShowGooglePlusAndGooglePlayRank(Activity activity) {
        if (isTenthCall(activity, "GooglePlayRankCount"))
            open(activity, "market://details?id=" + activity.getPackageName());
    }

    public static void ShowFacebookRank(Activity activity) {
        if (isTenthCall(activity, "FacebookRankCount"))
            open(activity, "https://www.facebook.com/sharer/sharer.php?u="
                    + Uri.encode("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    private static boolean isTenthCall(Activity activity, String key) {
        AppParameters p = new AppParameters(activity);
        // The count is incremented and saved before the test: a missing key reads as 0, calls 1-9
        // return false, and call 10 returns true.
        int count = p.getInt(key) + 1;
        p.setInt(count, key);
        return count % 10 == 0;
    }

    private static void open(Activity activity, String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK starts the page in its own task; if no app handles the link,
            // only a log line is written.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.e("RankingSystem", "No app opens " + url);
        }
    }
}
