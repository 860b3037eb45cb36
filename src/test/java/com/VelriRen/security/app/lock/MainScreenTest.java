/*
 * Covers the app list on the main screen and the monitor service that locks apps as they come to
 * the front. Launcher apps are registered with the package manager, foreground moves are fed in as
 * usage events, and timing is driven by idle(). The last test checks the counters that open the
 * store or the share page.
 */
package com.VelriRen.security.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.Switch;

import com.VelriRen.security.app.lock.db.PUDB;
import com.VelriRen.security.app.lock.services.MonitorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a launcher activity for pkg so that a MAIN/LAUNCHER query returns it; its label is
     * the package name.
     */
    private void addApp(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Start";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Builds the row afresh with no view to reuse, so its checked state comes from what was
     * stored, not from an earlier row.
     */
    private Switch lockSwitch(int position) {
        ListView apps = main.findViewById(R.id.lstApps);
        return (Switch) apps.getAdapter().getView(position, null, apps);
    }

    @Test
    public void mainScreenListsTheAppsAndKeepsTheirLocks() {
        addApp("com.example.mail");
        addApp("com.example.bank");
        unlock();
        assertEquals(2, ((ListView) main.findViewById(R.id.lstApps)).getAdapter().getCount());
        lockSwitch(0).setChecked(true);
        lockSwitch(1).setChecked(true);
        // Turning row 0 back off after both were on checks that each row's lock is kept separately
        // across a new unlock.
        lockSwitch(0).setChecked(false);
        unlock();
        assertFalse(lockSwitch(0).isChecked());
        assertTrue(lockSwitch(1).isChecked());
    }

    /**
     * Usage events are read by the wall clock, which idling does not move: the next read comes later.
     */
    private void toFront(String pkg) {
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        while (System.currentTimeMillis() <= now) ;
    }

    @Test
    public void lockedAppInFrontIsLockedUntilThePinAndAgainAfterTheDelay() {
        setPIN("1234");
        p.setBoolean(false, "useSwipe");
        new PUDB(app).setLocked("com.example.bank", true);
        // The bank app is locked before the service starts; with relockTime set to
        // IMMEDIATE_AFTER_1_TIME, one unlock holds for a while, as traced below.
        p.setInt(Constatns.IMMEDIATE_AFTER_1_TIME, "relockTime");
        Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        toFront("com.example.mail");
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        toFront("com.example.bank");
        idle(1000);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertTrue(lock.getBooleanExtra("isAuthorizing", false));
        assertEquals("com.example.bank", lock.getStringExtra("authorizePKG"));

        start(lock);
        type("1234", false);
        // A correct PIN while authorizing finishes the lock activity.
        assertTrue(main.isFinishing());
        toFront("com.example.bank");
        idle(10000);
        assertNull(shadowOf(app).getNextStartedActivity());
        toFront("com.example.mail");
        idle(58000);
        // authorizePKG still names the bank 58 s after the mail app came forward and is empty by
        // 61 s, so the bank prompts again.
        assertEquals("com.example.bank", p.getString("authorizePKG"));
        idle(3000);
        assertEquals("", p.getString("authorizePKG"));
        toFront("com.example.bank");
        idle(1000);
        assertEquals("com.example.bank", shadowOf(app).getNextStartedActivity().getStringExtra("authorizePKG"));
    }

    @Test
    public void everyTenthPromptOpensTheStoreOrTheSharePage() {
        // With the counter starting at 8, the first pause and stop opens nothing and the second
        // opens the store page, so the second prompt counts as the tenth.
        p.setInt(8, "GooglePlayRankCount");
        start();
        controller.pause().stop();
        assertNull(shadowOf(main).getNextStartedActivity());
        start();
        controller.pause().stop();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());

        // At 9, the next authorizing unlock is the tenth and opens the share page.
        p.setInt(9, "FacebookRankCount");
        setPIN("1234");
        p.setBoolean(false, "useSwipe");
        start(new Intent().putExtra("isAuthorizing", true).putExtra("authorizePKG", "com.example.bank"));
        type("1234", false);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/sharer"));
    }
}
