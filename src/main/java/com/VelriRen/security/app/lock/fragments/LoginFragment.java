/*
 * Shows a lock screen that takes a PIN either typed on a keypad or drawn as a 1–9 pattern. On
 * first use the PIN is set by entering it twice; after that each entry is checked against the
 * stored MD5 hex digest. Wrong entries take a front-camera photo, which is written to a file and
 * recorded in PUDB as an Intruder with the rejected input, and five wrong entries raise a blocker
 * layer until its animation ends. The "RecoveryRequest" preference switches the same views into a
 * recovery mode, where a random six-digit code is emailed and btnOk checks input against its
 * digest. Every outcome removes the fragment and reports a code (0, 1, 2 or -999) to the host
 * through OnFragmentInteractionListener. The camera is opened by intializeCamera and released in
 * onPause and onDestroy.
 */
package com.VelriRen.security.app.lock.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.VelriRen.security.app.lock.AppParameters;
import com.VelriRen.security.app.lock.CameraPreview;
import com.VelriRen.security.app.lock.EmailUtil;
import com.VelriRen.security.app.lock.R;
import com.VelriRen.security.app.lock.customviews.EditTextClearableEditable;
import com.VelriRen.security.app.lock.db.PUDB;
import com.VelriRen.security.app.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.app.lock.lockpattern.widget.LockPatternUtils;
import com.VelriRen.security.app.lock.lockpattern.widget.LockPatternView;
import com.VelriRen.security.app.lock.model.Intruder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EFragment(R.layout.fragment_loginn)
public class LoginFragment extends Fragment {

	AppParameters p;

	@ViewById
	ImageView imgHeader;
    @ViewById
    EditText edtPIN;
    @ViewById
    Button btnOk;
    @ViewById
    Button btnRecover;
    @ViewById
    ImageButton btnChangeMethod;
    /**
     * Holds the first entry while a new PIN is being set up; empty means no first entry yet, and
     * it is reset to empty when the second entry differs.
     */
    String PIN = "";
    /**
     * Read from the launching intent; when true, a correct PIN also stores authorizePKG and
     * reports code 2 instead of 1.
     */
    boolean isAuthorizing;
    /**
     * Set in onDestroy and checked by delayed camera callbacks, which can still fire after the
     * fragment has ended.
     */
    private boolean destroyed = false;
    @ViewById
    RelativeLayout rlBlocker;
    /**
     * Counts wrong entries; reaching 5 triggers the lockout, and it is reset only when the blocker
     * animation ends.
     */
    int wrongAttemptsCount = 0;
    @AnimationRes
    Animation apear_disapear_mask, disapear_to_down, apear_logo;
    @ViewById
    FrameLayout fCamera;
    private Camera mCamera;
    private CameraPreview mCameraPreview;
    private OnFragmentInteractionListener mListener;
    @ViewById
    LockPatternView btrnLockPIN;
    @ViewById
    ImageView imgApp;
    String authorizePKG = "";
    PUDB db;
    Handler h = new Handler();
    /**
     * Only a finished pattern matters; it is turned into a digit string and checked with withHelp
     * true, so a wrong pattern counts as a wrong attempt and takes a photo.
     */
    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {
        public void onPatternStart() {

        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            handleOK(LockPatternUtils.patternToString_1_9(pattern), true);
        }

        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }
    };
    /**
     * Passed as the JPEG callback of takePicture, so data holds the encoded image bytes once the
     * shot completes.
     */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("Login", "Picture Taken");
            // Null only when neither the external nor the internal directory could be created, in
            // which case the photo is dropped and nothing is recorded.
            File pictureFile = getOutputMediaFile();
            if (pictureFile != null) {
                try {
                    try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                        fos.write(data);
                    }

                    // One timestamp in milliseconds is used both for the Intruder row and for
                    // "LastIntruderTime", so the two stay equal.
                    Date date=  new Date();
                    Intruder mIntruder=new Intruder();
                    mIntruder.Time=date.getTime()+"";
                    mIntruder.Path=pictureFile.getAbsolutePath();
                    // lastPIN is the most recent string passed to handleOK; captures from other
                    // paths (too-short input, recovery) keep whatever was set before.
                    mIntruder.Password=lastPIN;
                    mIntruder.IsSeen =false;
                    db.addIntruder(mIntruder);
                    p.setString(date.getTime()+"", "LastIntruderTime");

                    Log.d("Login", "Picture Saved " + pictureFile.getAbsolutePath());



                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    String lastPIN = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p = new AppParameters(getActivity().getApplicationContext());

        // Both extras come from the activity's intent, so the fragment only behaves as an
        // authorizer when the activity was started with them.
        isAuthorizing = getActivity().getIntent().getBooleanExtra("isAuthorizing", false);
        if (isAuthorizing)
            authorizePKG = getActivity().getIntent().getStringExtra("authorizePKG");

        db = new PUDB(getActivity());
    }

    @AfterViews
    void afterView() {
        Log.d("Login Fragment", "after views");
        // The logo is revealed one second after the views are ready.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The views are released when the fragment is removed within that second.
                if (imgHeader == null)
                    return;
                imgHeader.setVisibility(View.VISIBLE);
                imgHeader.startAnimation(apear_logo);
            }
        }, 1000);
        // The persisted flag picks the mode; btnRecover flips it and recreates the fragment, so
        // the choice is made once per instance.
        if (p.getBoolean("RecoveryRequest", false)) {
            afterViewWithBinRecovery();
        } else
            afterViewRegular();

        // The pattern listener is attached in both modes, so a drawn pattern always goes through
        // handleOK, even in recovery mode.
        btrnLockPIN.setOnPatternListener(mLockPatternViewListener);
        btrnLockPIN.setTactileFeedbackEnabled(true);
        btrnLockPIN.setInStealthMode(false);
    }

    /**
     * In recovery mode the recover button becomes a back arrow and the method button becomes a
     * send button, which btnChangeMethod routes to createAndSendPINRecovery.
     */
    private void afterViewWithBinRecovery() {
        btnRecover.setText("<--");
        btnChangeMethod.setImageResource(R.drawable.send);
        edtPIN.setHint(getString(R.string.enter_pin));

        intializeCamera();
    }

    @UiThread(delay = 2000)
    void intializeCamera() {
        Log.i("Login Fragment", "intializing");
        try {
            if (!destroyed) {
                mCamera = getCameraInstance();
                mCameraPreview = new CameraPreview(getActivity(), mCamera);
                fCamera.addView(mCameraPreview);
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An immediate photo is taken only when a PIN is set and
                        // "CaptureOnlyIfPasswordWrong" is explicitly false; with its default of
                        // true, photos come only from wrong or rejected entries.
                        if (p.getString("Pdf!ghI@ujN#").length() > 0 && !p.getBoolean("CaptureOnlyIfPasswordWrong", true) && !destroyed)
                            captureImage();
                    }
                }, 1000);
            } else Log.e("Login Fragment", "EXIT Intiating Camera");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void afterViewRegular() {
        if (isAuthorizing)
            setAppInfo();

        btnRecover.setText(getString(R.string.str));
        // "useSwipe" defaults to true (pattern shown); false shows the keypad instead, and the
        // button's icon always shows the method it would switch to.
        if (!p.getBoolean("useSwipe", true)) {
            btnChangeMethod.setImageResource(R.drawable.swipe);
            btrnLockPIN.setVisibility(View.GONE);
            llKeyBad.setVisibility(View.VISIBLE);
        } else {
            btnChangeMethod.setImageResource(R.drawable.keypad);
            btrnLockPIN.setVisibility(View.VISIBLE);
            llKeyBad.setVisibility(View.GONE);
        }

        // KeyLocked is persisted so a lockout survives the fragment being recreated; setting the
        // count to 5 makes handleWrongEntry raise it to 6, which passes its threshold and shows
        // the blocker again.
        if (p.getBoolean("KeyLocked", false)) {
            wrongAttemptsCount = 5;
            handleWrongEntry();
        }
        edtPIN.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every change: while no PIN is stored, or the field is empty (as after
                // setText("")), it does nothing, so setup by keypad needs btnOk.
                if (p.getString("Pdf!ghI@ujN#").length() == 0 || edtPIN.getText().toString().length() <= 0)
                    return;
                // withHelp is false, so partial input that does not match is ignored silently, and
                // a match unlocks at once without pressing OK.
                handleOK(edtPIN.getText().toString(), false);

            }
        });

        intializeCamera();
    }

    /**
     * Shows the icon of the package being authorized; an unknown package name leaves imgApp
     * unchanged.
     */
    private void setAppInfo() {
        try {
            Drawable icon = getActivity().getPackageManager().getApplicationIcon(authorizePKG);
            imgApp.setImageDrawable(icon);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera getCameraInstance() {
        // Returns the first front-facing camera that opens; a camera that fails is logged and the
        // next front camera is tried, and null is returned when none opens.
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(camIdx);
                    break;
                } catch (RuntimeException e) {
                    Log.e("Login Fragment", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return cam;
    }

    @Click
    public void rlBlocker() {
        // Swallows clicks so the views under the blocker don't receive them
    }

    private File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = Environment.getExternalStorageDirectory();

        // The directory path is three 10-character slices of the stored hash, [0,10), [10,20) and
        // [20,30); a 32-character digest from md5 leaves its last two characters unused. Callers
        // only capture when the stored value is non-empty.
        File finalPathFile = new File(mediaStorageDir.getPath() + File.separator + p.getString("Pdf!ghI@ujN#").substring(0, 10) +
                File.separator + p.getString("Pdf!ghI@ujN#").substring(10, 20) + File.separator + p.getString("Pdf!ghI@ujN#").substring(20, 30));
        File file;


        if (!finalPathFile.exists()) {
            if (!finalPathFile.mkdirs()) {
                Log.d("Login", "failed to create directory");
                // When the external directory cannot be created, the file goes under the app's
                // internal files directory instead, using the same layout.
                file = createInternalFile();

            } else {
                // Names have the form feed_ + yyyyMMdd_HHmmss + current millis + ".data"; the
                // millis suffix keeps two shots in the same second apart.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                file = new File(finalPathFile.getPath() + File.separator +
                        "feed_" + timeStamp + System.currentTimeMillis() + ".data");
            }
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            file = new File(finalPathFile.getPath() + File.separator +
                    "feed_" + timeStamp + System.currentTimeMillis() + ".data");
        }
        return file;
    }

    /**
     * Same layout as getOutputMediaFile but under getFilesDir(), returning null if the directories
     * cannot be made.
     */
    private File createInternalFile() {
        File mediaStorageDir = getActivity().getFilesDir();

        File finalPathFile = new File(mediaStorageDir.getPath() + File.separator + p.getString("Pdf!ghI@ujN#").substring(0, 10) +
                File.separator + p.getString("Pdf!ghI@ujN#").substring(10, 20) + File.separator + p.getString("Pdf!ghI@ujN#").substring(20, 30));
        File file;


        if (!finalPathFile.exists()) {
            if (!finalPathFile.mkdirs()) {
                Log.d("Login", "failed to create directory");
                file = null;

            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                file = new File(finalPathFile.getPath() + File.separator +
                        "feed_" + timeStamp + System.currentTimeMillis() + ".data");
            }
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            file = new File(finalPathFile.getPath() + File.separator +
                    "feed_" + timeStamp + System.currentTimeMillis() + ".data");
        }
        return file;
    }

    @Click
    void btnRecover() {
        // Does nothing until a PIN has been set.
        if (p.getString("Pdf!ghI@ujN#").length() <= 0)
            return;

        captureImage();
        // After 500 ms the mode flag is flipped, the fragment removes itself and reports 0 so the
        // host can show a new instance in the other mode; commitAllowingStateLoss keeps the commit
        // from throwing if state was saved during the delay.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (p.getBoolean("RecoveryRequest", false)) {
                    p.setBoolean(false, "RecoveryRequest");

                } else {
                    p.setBoolean(true, "RecoveryRequest");
                }
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                ft.remove(LoginFragment.this);
                ft.commitAllowingStateLoss();
                mListener.onFragmentInteraction(0);
            }
        }, 500);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera released in onPause is opened again.
        if (mCamera == null && mCameraPreview != null)
            intializeCamera();
    }

    @Override
    public void onPause() {
        // The camera is released so other apps can use it, but mCameraPreview keeps its value,
        // which is how onResume knows to reopen the camera.
        super.onPause();
        confirmStoppingCamera();
        fCamera.removeView(mCameraPreview);
    }

    /**
     * Below five attempts this only counts. At five it persists KeyLocked and slides the blocker
     * away, and when the animation ends it hides the blocker, zeroes the count and clears
     * KeyLocked.
     */
    void handleWrongEntry() {
        wrongAttemptsCount++;
        if (wrongAttemptsCount < 5)
            return;
        p.setBoolean(true, "KeyLocked");

        rlBlocker.setVisibility(View.VISIBLE);
        rlBlocker.startAnimation(disapear_to_down);
        getActivity().openOptionsMenu();
        getActivity().closeOptionsMenu();

        disapear_to_down.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                rlBlocker.setVisibility(View.GONE);
                wrongAttemptsCount = 0;
                p.setBoolean(false, "KeyLocked");
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Stop and release each sit in their own try, so a failure in one does not skip the other.
     * Nulling mCamera makes repeat calls harmless and lets onResume see that the camera is closed.
     */
    void confirmStoppingCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e("Login", "Already Preview Stopped");
            }
            try {
                mCamera.release();
            } catch (Exception e) {
                Log.e("Login", "Already Preview Released");
            }
            mCamera = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LoginFragment", "Login Destroyed");
        // destroyed is set before releasing the camera so that pending delayed callbacks skip
        // their camera work.
        destroyed = true;
        confirmStoppingCamera();
    }

    @Click
    void btnOk() {

        // In recovery mode the input is checked against the emailed code with no length limit.
        if (p.getBoolean("RecoveryRequest", false)) {
            handleOKreCOVERY(edtPIN.getText().toString());
        } else if (!p.getBoolean("RecoveryRequest", false)) {
            // Input shorter than four characters, e.g. "123", is cleared with a toast and a photo
            // (when a PIN exists), but it does not count toward the lockout.
            if (edtPIN.getText().toString().length() < 4) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.tooshort), Toast.LENGTH_SHORT).show();
                edtPIN.setText("");
                if (p.getString("Pdf!ghI@ujN#").length() > 0)
                    captureImage();
                return;
            }
            handleOK(edtPIN.getText().toString(),true);
        }
    }

    /**
     * takePicture is asynchronous and the preview stops after a shot, so it is restarted 300 ms
     * later; a missing camera throws here and is only logged.
     */
    void captureImage() {
        try {

            mCamera.takePicture(null, null, mPicture);
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamera.startPreview();
                    } catch (Exception e) {
                        if (e != null)
                            Log.e("Tag", e.toString());
                        else
                            Log.e("Tag", "Error in Image capturing");
                    }
                }
            }, 300);
        } catch (Exception e) {
            if (e != null)
                Log.e("Tag", e.toString());
            else
                Log.e("Tag", "Error in Image capturing");
        }
    }
    /**
     * With no stored hash, the first call keeps s in PIN and the second either stores md5(s) and
     * reports 1 or resets on a mismatch. Otherwise md5(s) is compared with the stored hash, e.g.
     * with "1234" set, keypad input "1", "12", "123" misses silently and "1234" unlocks.
     */
    private void handleOK(String s,boolean withHelp)
    {
        lastPIN=s;
        if (p.getString("Pdf!ghI@ujN#").length() == 0) {
            if (PIN.length() == 0) {
               btrnLockPIN.setSuccess(true);
                PIN = s;
                edtPIN.setHint(getString(R.string.enteragain));
                edtPIN.setText("");
            } else {
                if (PIN.compareTo(s) == 0) {
                   btrnLockPIN.setSuccess(true);
                    // Only the digest is persisted; the plain PIN stays in memory until the
                    // fragment goes away.
                    p.setString(md5(s), "Pdf!ghI@ujN#");
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                    ft.remove(this);
                    ft.commit();
                    mListener.onFragmentInteraction(1);

                } else {
                    btrnLockPIN.setSuccess(false);
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.mis), Toast.LENGTH_SHORT).show();
                    PIN = "";
                    edtPIN.setHint(getString(R.string.again));
                    edtPIN.setText("");

                }
            }
        } else {

            if (p.getString("Pdf!ghI@ujN#").compareTo(md5(s)) == 0) {
               btrnLockPIN.setSuccess(true);
                edtPIN.setTextColor(Color.GREEN);
                // When authorizing, the package is stored under "authorizePKG" before reporting 2.
                if (isAuthorizing) {
                    p.setString(authorizePKG, "authorizePKG");
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                    ft.remove(this);
                    ft.commit();
                    mListener.onFragmentInteraction(2);
                } else {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                    ft.remove(this);
                    ft.commit();
                    mListener.onFragmentInteraction(1);
                }
            } else if (p.getString("Pdf!ghI@ujN#").compareTo(md5(s)) != 0) {
              btrnLockPIN.setSuccess(false);
                // A wrong entry is acted on only when withHelp is true (OK button or pattern);
                // text-watcher checks never count, photograph or clear the field.
                if (withHelp) {
                    captureImage();
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.wrong), Toast.LENGTH_SHORT).show();
                    edtPIN.setText("");
                    edtPIN.setHint(getString(R.string.enterr));
                    handleWrongEntry();
                }

            }
        }
    }

    /**
     * Needs a code digest under "PINRecovery", which getTokenAndSendEmail stores only after a send
     * succeeds. A match reports -999, a mismatch photographs and counts a wrong attempt, and with
     * no code sent yet the user only gets a message.
     */
    private void handleOKreCOVERY(String s) {

        if (p.getString("PINRecovery").length() > 0) {
            if (p.getString("PINRecovery").compareTo(md5(s)) == 0) {

                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                ft.remove(this);
                ft.commit();
                mListener.onFragmentInteraction(-999);
            } else if (p.getString("PINRecovery").compareTo(md5(s)) != 0) {
                captureImage();
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.wrng), Toast.LENGTH_SHORT).show();
                edtPIN.setText("");
                edtPIN.setHint(getString(R.string.Enter));
                handleWrongEntry();
            }
        } else {
            showMessage(getString(R.string.request));
        }
    }

    /**
     * Each digest byte is formatted as two uppercase hex digits, with negatives wrapped so -1
     * becomes "FF", then lowercased into 32 hex characters; any exception yields "". getBytes uses
     * the platform default charset.
     */
    public static String md5(final String s) {
        final String MD5 = "md5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            return hexString.toString().toLowerCase();
        } catch (Exception e) {

        }
        return "";
    }

    private void writeDigit(int i) {

        // Each appended digit fires afterTextChanged, so the keypad unlocks as soon as the correct
        // digits are in.
        edtPIN.setText(edtPIN.getText().toString() + i);

    }


    @Click
    void btn0() {
        writeDigit(0);
    }

    @Click
    void btn1() {
        writeDigit(1);
    }

    @Click
    void btn2() {
        writeDigit(2);
    }

    @Click
    void btn3() {
        writeDigit(3);
    }

    @Click
    void btn4() {
        writeDigit(4);
    }

    @Click
    void btn5() {
        writeDigit(5);
    }

    @Click
    void btn6() {
        writeDigit(6);
    }

    @Click
    void btn7() {
        writeDigit(7);
    }

    @Click
    void btn8() {
        writeDigit(8);
    }

    @Click
    void btn9() {
        writeDigit(9);
    }

    @Click
    void btnChangeMethod() {
        // In recovery mode this button sends the code; otherwise it toggles "useSwipe" and swaps
        // the views, but only above API 8 (FROYO).
        if (p.getBoolean("RecoveryRequest", false)) {
            createAndSendPINRecovery(false);
            Log.d("LoginFragment", "sending recovery BIN");
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                if (p.getBoolean("useSwipe", true)) {
                    p.setBoolean(false, "useSwipe");
                    btnChangeMethod.setImageResource(R.drawable.swipe);
                    btrnLockPIN.setVisibility(View.GONE);
                    llKeyBad.setVisibility(View.VISIBLE);
                } else {
                    p.setBoolean(true, "useSwipe");
                    btnChangeMethod.setImageResource(R.drawable.keypad);
                    btrnLockPIN.setVisibility(View.VISIBLE);
                    llKeyBad.setVisibility(View.GONE);
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                Toast.makeText(getActivity(), getString(R.string.support), Toast.LENGTH_SHORT).show();
            }
        }

    }
    @ViewById
    LinearLayout llKeyBad;
    private void createAndSendPINRecovery(boolean takePermission) {
        Log.d("Login", "createAndSendPINRecovery");
        // "PINRECOVERY" holds the email address, while the differently cased "PINRecovery" holds
        // the digest of the sent code.
        String email = p.getString("PINRECOVERY");

        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {

            Log.d("Login", "1 receipt email found");
            // The first pass shows a notice whose OK calls back with takePermission true; that
            // pass opens the Google account picker, whose result arrives in onActivityResult.
            if (!takePermission) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.tc));
                builder.setMessage(getString(R.string.better_security));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        createAndSendPINRecovery(true);
                    }
                });
                builder.show();
            } else {

                eml = new EmailUtil(getActivity());
                eml.check();
                eml.showGoogleAccountPicker(this);
            }
        } else {
            //Asking For Email format
            askForEmailAddress(email.trim());
        }
    }
    /**
     * Created only in createAndSendPINRecovery; onActivityResult depends on it having been set.
     */
    EmailUtil eml ;
    @Background
    void getTokenAndSendEmail() {
        try {
            if (eml.getToken(this)) {
                String PINN = createPIN();
                if (eml.sendMail(p.getString("PINRECOVERY"), PINN)) {
                    showMessage(getString(R.string.sentto) + p.getString("PINRECOVERY"));
                    p.setString(md5(PINN), "PINRecovery");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showMessage(getString(R.string.sendingerror));
    }

    private String createPIN() {
        Random r = new SecureRandom();
        // Six independent digits 0–9 with leading zeros kept, e.g. "047193", giving 1,000,000
        // possible codes.
        return "" + r.nextInt(10) + r.nextInt(10) + r.nextInt(10) + r.nextInt(10) + r.nextInt(10) + r.nextInt(10);
    }

    @UiThread
    void showMessage(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Login", "onActivityResult");
        // Every activity result reaching this fragment is passed to eml and starts a send attempt.
        eml.handleOnActivityResult(requestCode, resultCode, data);
        getTokenAndSendEmail();

    }

    /**
     * A valid address is saved and goes straight to sending (takePermission true skips the
     * notice). An invalid one reopens this dialog with the typed text and a toast, and Cancel does
     * nothing.
     */
    private void askForEmailAddress(String email) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.TC));
        builder.setMessage(getString(R.string.youmust));
        final EditTextClearableEditable input = new EditTextClearableEditable(getActivity());
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(getString(R.string.entermail));
        input.setText(email);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Patterns.EMAIL_ADDRESS.matcher(input.getText().toString().trim()).matches()) {
                    p.setString(input.getText().toString().trim(), "PINRECOVERY");
                    createAndSendPINRecovery(true);
                } else {
                    askForEmailAddress(input.getText().toString().trim());
                    Toast.makeText(getActivity(),getString(R.string.notemail),Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cncl), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
}
