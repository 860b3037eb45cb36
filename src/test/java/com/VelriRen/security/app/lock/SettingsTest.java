/*
 * Checks the settings screen reached from the main screen: picking a background image, the capture
 * switch, the relock delay and recovery address, the device-admin request, and changing the PIN.
 * Each test reads the results back from preferences, PUDB or the views.
 */
package com.VelriRen.security.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.VelriRen.security.app.lock.db.PUDB;
import com.VelriRen.security.app.lock.fragments.LoginFragment;
import com.VelriRen.security.app.lock.fragments.MainFragment_;
import com.VelriRen.security.app.lock.fragments.SettingsFragment_;
import com.VelriRen.security.app.lock.reciver.MyDeviceAdminReceiver;

import org.junit.Test;

public class SettingsTest extends AppTest {

    private void openSettings() {
        unlock();
        click(R.id.btnSettings);
        assertTrue(top() instanceof SettingsFragment_);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedImageIsStoredLoadedAndShownAfterBack() {
        openSettings();
        click(R.id.btnImage);
        ((GridView) main.findViewById(R.id.gvImages)).performItemClick(null, 4, 4);
        idle(0);
        assertEquals(4, p.getInt("customBackIndex"));
        assertTrue(top() instanceof SettingsFragment_);
        assertEquals(main.getString(R.string.image_n, 5), text(R.id.txtBackground));
        BitmapDrawable back = (BitmapDrawable) ((ImageView) main.findViewById(R.id.imgBack)).getDrawable();
        assertEquals(R.drawable.p5, shadowOf(back.getBitmap()).getCreatedFromResId());
    }

    @Test
    public void settingsAreStoredAndUsed() {
        openSettings();
        click(R.id.swCapture);
        ((Spinner) main.findViewById(R.id.spnRelock)).setSelection(1);
        idle(0);
        assertEquals(Constatns.IMMEDIATE_AFTER_1_TIME, p.getInt("relockTime"));
        ((EditText) main.findViewById(R.id.edtEmail)).setText("me at example");
        click(R.id.btnEmail);
        assertEquals(main.getString(R.string.notemail), toast());
        ((EditText) main.findViewById(R.id.edtEmail)).setText("me@example.com");
        click(R.id.btnEmail);
        assertEquals("me@example.com", p.getString("PINRECOVERY"));

        // With "capture only if wrong" off, opening the lock screen takes a photo.
        addCameras();
        start();
        // No wrong entry is typed, so the single intruder row comes from opening the lock screen
        // alone.
        idle(3000);
        assertEquals(1, new PUDB(main).getIntruders().size());
    }

    @Test
    public void deviceAdministrationAsksTheSystemAndKeepsMain() {
        openSettings();
        click(R.id.btnAdmin);
        Intent admin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(main, MyDeviceAdminReceiver.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Pausing and stopping while the system screen is up leaves main running, so the result
        // comes back to it.
        controller.pause().stop();
        assertFalse(main.isFinishing());
    }

    /**
     * Types into the change-PIN screen's field and presses its OK button.
     */
    private void enter(String pin) {
        ((EditText) main.findViewById(R.id.edtPIN)).setText(pin);
        click(R.id.btnOk);
    }

    @Test
    public void changePinAsksTheCurrentOneFirst() {
        unlock();
        click(R.id.btnChangePIN);
        enter("1111");
        assertEquals(main.getString(R.string.wrong), toast());
        // 1234 is accepted as the current PIN after unlock; the new PIN is then entered twice, and
        // its md5 replaces the stored value.
        enter("1234");
        enter("5678");
        enter("5678");
        assertEquals(LoginFragment.md5("5678"), p.getString("Pdf!ghI@ujN#"));
        // On a fresh start the old PIN is refused and only the new one unlocks.
        start();
        type("1234", true);
        assertEquals(main.getString(R.string.wrong), toast());
        type("5678", false);
        idle(600);
        assertTrue(top() instanceof MainFragment_);
    }
}
