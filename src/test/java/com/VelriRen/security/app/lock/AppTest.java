/*
 * Base for Robolectric tests that start Main_ and act on its views as a user would. setUp runs
 * AndroidAnnotations background work inline and opens the app's preferences, and tearDown restores
 * the default executor. Helpers seed a PIN, register cameras, advance the paused main looper,
 * press buttons by id, and read the top fragment or the latest toast.
 */
package com.VelriRen.security.app.lock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.VelriRen.security.app.lock.activities.Main_;
import com.VelriRen.security.app.lock.fragments.LoginFragment;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Drives the app from its launcher activity, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AppParameters p;
    protected Main_ main;
    protected ActivityController<Main_> controller;

    @Before
    public void setUp() {
        // Runnable::run finishes background tasks inside the calling step, so checks see their
        // results without waiting.
        BackgroundExecutor.setExecutor(Runnable::run);
        p = new AppParameters(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
    }

    protected void setPIN(String pin) {
        // Stored the same way PINChangeFragment saves a PIN, so the app accepts pin as the current
        // one.
        p.setString(LoginFragment.md5(pin), "Pdf!ghI@ujN#");
    }

    protected static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers id 0 as back-facing and id 1 as front-facing in Robolectric's camera list.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Starts Main_ and waits the 800 ms until the lock screen is added.
     */
    protected Main_ start(Intent intent) {
        controller = Robolectric.buildActivity(Main_.class, intent).setup();
        main = controller.get();
        idle(800);
        return main;
    }

    protected Main_ start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle(long millis) {
        // Runs the main-looper tasks that fall due within millis while moving the fake clock
        // forward; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
        // idle(0) lets posts made by the click run before the next step.
        idle(0);
    }

    /**
     * Types on the keypad, then presses OK when ok is true.
     */
    protected void type(String digits, boolean ok) {
        for (char c : digits.toCharArray())
            click(main.getResources().getIdentifier("btn" + c, "id", main.getPackageName()));
        if (ok)
            click(R.id.btnOk);
    }

    /**
     * Passes the lock screen by keypad with PIN 1234 and waits for the main screen.
     */
    protected void unlock() {
        setPIN("1234");
        p.setBoolean(false, "useSwipe");
        start();
        type("1234", false);
        // OK is never pressed; the 600 ms idle runs whatever the fourth digit scheduled.
        idle(600);
    }

    protected Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return main.getString(id);
    }
}
