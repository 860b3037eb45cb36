/*
 * Exercises the lock screen from a fresh start: the background it loads, setting a first PIN,
 * unlocking by keypad or drawn pattern, the block after repeated failures, switching input method,
 * and the photo taken on a wrong entry. Each test writes preferences through p before start(),
 * then checks views, toasts, stored values or the fragment on top.
 */
package com.VelriRen.security.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.VelriRen.security.app.lock.db.PUDB;
import com.VelriRen.security.app.lock.fragments.LoginFragment;
import com.VelriRen.security.app.lock.fragments.LoginFragment_;
import com.VelriRen.security.app.lock.fragments.MainFragment_;
import com.VelriRen.security.app.lock.model.Intruder;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class LockScreenTest extends AppTest {

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsTheChosenBackgroundThenTheLockScreen() {
        // customBackIndex 2 shows drawable p3, because the index counts from zero and the
        // drawables from one; SettingsTest's index 4 likewise shows p5.
        p.setInt(1, "background");
        p.setInt(2, "customBackIndex");
        start();
        assertTrue(top() instanceof LoginFragment_);
        assertEquals(View.VISIBLE, visibility(R.id.btrnLockPIN));
        assertEquals(View.GONE, visibility(R.id.llKeyBad));
        BitmapDrawable back = (BitmapDrawable) ((ImageView) main.findViewById(R.id.imgBack)).getDrawable();
        assertEquals(R.drawable.p3, shadowOf(back.getBitmap()).getCreatedFromResId());
    }

    @Test
    public void firstPinIsAskedTwiceAndAMismatchStartsOver() {
        p.setBoolean(false, "useSwipe");
        start();
        type("1234", true);
        // After a first PIN the hint asks for it again; a mismatching second entry shows the mis
        // toast and stores nothing, so 5678 must be typed twice afresh.
        assertEquals(string(R.string.enteragain), ((EditText) main.findViewById(R.id.edtPIN)).getHint().toString());
        type("1235", true);
        assertEquals(string(R.string.mis), toast());
        assertEquals("", p.getString("Pdf!ghI@ujN#"));
        type("5678", true);
        type("5678", true);
        assertEquals(LoginFragment.md5("5678"), p.getString("Pdf!ghI@ujN#"));
        idle(600);
        assertTrue(top() instanceof MainFragment_);
    }

    @Test
    public void typedPinUnlocksAndShortOrWrongOnesAreRefused() {
        setPIN("1234");
        p.setBoolean(false, "useSwipe");
        start();
        // Two digits are refused as too short while four are accepted; a wrong four-digit PIN gets
        // its own toast.
        type("12", true);
        assertEquals(string(R.string.tooshort), toast());
        type("9999", true);
        assertEquals(string(R.string.wrong), toast());
        type("1234", false);
        idle(600);
        assertTrue(top() instanceof MainFragment_);
    }

    @Test
    public void fifthWrongEntryBlocksUntilTheAnimationEndsEvenAfterARestart() {
        // With frames paused the blocking animation cannot end, so the blocker stays up long
        // enough to check that it survives a fresh start.
        ShadowChoreographer.setPaused(true);
        setPIN("1234");
        p.setBoolean(false, "useSwipe");
        start();
        for (int i = 0; i < 4; i++)
            type("9999", true);
        assertEquals(View.GONE, visibility(R.id.rlBlocker));
        type("9999", true);
        assertEquals(View.VISIBLE, visibility(R.id.rlBlocker));
        start();
        assertEquals(View.VISIBLE, visibility(R.id.rlBlocker));
        ShadowChoreographer.setPaused(false);
        idle(100);
        assertEquals(View.GONE, visibility(R.id.rlBlocker));
        // With true as the default, this passes only if KeyLocked was written as false.
        assertEquals(false, p.getBoolean("KeyLocked", true));
    }

    @Test
    public void drawnPatternUnlocks() {
        setPIN("1236");
        start();
        View pattern = main.findViewById(R.id.btrnLockPIN);
        // w and h are a sixth of the view, so (2c+1)*w puts touches at 1/6, 1/2 and 5/6 of the
        // width, the centres of a 3x3 grid.
        float w = pattern.getWidth() / 6f, h = pattern.getHeight() / 6f;
        // Cells are {row, column}; numbered row-wise from 1 as 3*row+column+1, they give 1, 2, 3
        // and 6, the PIN set above.
        int[][] cells = {{0, 0}, {0, 1}, {0, 2}, {1, 2}};
        // The loop runs one step past the cells: i 0 is DOWN on the first cell, 1 to 3 are MOVEs,
        // and i 4, clamped by Math.min, is UP on the last cell.
        for (int i = 0; i <= cells.length; i++) {
            int[] cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pattern.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (2 * cell[1] + 1) * w, (2 * cell[0] + 1) * h, 0));
        }
        idle(600);
        assertTrue(top() instanceof MainFragment_);
    }

    @Test
    public void changeMethodSwitchesToTheKeypadAndIsRemembered() {
        start();
        click(R.id.btnChangeMethod);
        assertEquals(View.GONE, visibility(R.id.btrnLockPIN));
        assertEquals(View.VISIBLE, visibility(R.id.llKeyBad));
        // The keypad is still shown after a restart, so the chosen method is kept.
        start();
        assertEquals(View.VISIBLE, visibility(R.id.llKeyBad));
    }

    @Test
    public void cameraIsFreedWhilePausedAndAWrongEntryLeavesAPhotoAndAnIntruder() {
        addCameras();
        setPIN("1234");
        p.setBoolean(false, "useSwipe");
        start();
        idle(2000);
        // The camera is taken from the top fragment's mCamera field by reflection before the
        // pause, so its release can be checked afterwards.
        Camera camera = ReflectionHelpers.getField(top(), "mCamera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        idle(2000);
        type("9876", true);
        // The wrong PIN yields one intruder row holding the typed PIN, the path of a photo file
        // that exists, and a Time also stored as LastIntruderTime.
        List<Intruder> intruders = new PUDB(main).getIntruders();
        assertEquals(1, intruders.size());
        assertEquals("9876", intruders.get(0).Password);
        assertTrue(new File(intruders.get(0).Path).exists());
        assertEquals(intruders.get(0).Time, p.getString("LastIntruderTime"));
    }
}
