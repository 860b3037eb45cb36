/*
 * Polls usage events on a Handler every MONITOR_MAIN_PERIODIC_TIME to find the package that last
 * moved to the foreground, keeping its state in fields between polls. A change to a locked package
 * other than authorizePKG starts Main_ with isAuthorizing and that package's name.
 */
package com.VelriRen.security.app.lock.services;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.VelriRen.security.app.lock.AppParameters;
import com.VelriRen.security.app.lock.Constatns;
import com.VelriRen.security.app.lock.activities.Main_;
import com.VelriRen.security.app.lock.db.PUDB;

/**
 * Watches the app in the foreground and opens the lock screen for a locked one; the authorized app
 * is locked again once it has been out of the foreground for the relock delay.
 */
public class MonitorService extends Service {

    private Handler h;
    private AppParameters p;
    private PUDB db;
    private String foreground = "";
    /**
     * leftAt is the elapsedRealtime at which the authorized app was first seen away; it is 0 while
     * that app is in front or when none is authorized.
     */
    private long lastQuery, leftAt;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            h.postDelayed(this, Constatns.MONITOR_MAIN_PERIODIC_TIME);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands also land here; the null check keeps a single polling loop and its
        // state.
        if (h == null) {
            h = new Handler();
            p = new AppParameters(this);
            db = new PUDB(this);
            // The first query reaches one hour back, so the current foreground app is known at
            // once.
            lastQuery = System.currentTimeMillis() - 3600 * 1000;
            h.post(check);
        }
        return START_STICKY;
    }

    void checkForeground() {
        long now = System.currentTimeMillis();
        UsageEvents events = ((UsageStatsManager) getSystemService(USAGE_STATS_SERVICE)).queryEvents(lastQuery, now);
        // Each poll reads only the events since the previous one, and the last foreground move in
        // the batch wins.
        lastQuery = now;
        String previous = foreground;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event))
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                foreground = event.getPackageName();

        String authorized = p.getString("authorizePKG");
        if (foreground.equals(authorized)) {
            leftAt = 0;
        } else if (authorized.length() > 0) {
            if (leftAt == 0)
                leftAt = SystemClock.elapsedRealtime();
            int delay = p.getInt("relockTime");
            // A delay of 0, as when the setting was never stored, falls back to
            // IMMEDIATE_AFTER_0_TIME. With a delay of 5000, the app must be gone 5000 ms, counted
            // from the first poll that saw it away.
            if (SystemClock.elapsedRealtime() - leftAt >= (delay == 0 ? Constatns.IMMEDIATE_AFTER_0_TIME : delay)) {
                p.setString("", "authorizePKG");
                leftAt = 0;
            }
        }
        // Only a change of foreground triggers this, so staying in a locked app does not reopen
        // the lock screen on every poll.
        if (!foreground.equals(previous) && !foreground.equals(authorized) && db.isLocked(foreground))
            startActivity(new Intent(this, Main_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("isAuthorizing", true).putExtra("authorizePKG", foreground));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (h != null)
            h.removeCallbacks(check);
    }
}
