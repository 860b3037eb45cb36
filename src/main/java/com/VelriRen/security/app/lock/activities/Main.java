/*
 * Hosts the app's screen stack in one container. Eight hundred milliseconds after creation it adds
 * the login fragment. After that, fragments drive it by calling onFragmentInteraction with numeric
 * codes, which add fragments, reload or blur the background, request device-admin rights or
 * finish. Background images are decoded on a worker thread in getBackground and handed to
 * updateBackground on the UI thread. onStop always starts MonitorService and finishes the activity
 * unless it is waiting on the device-admin screen. Two flags link onFragmentInteraction, onStop
 * and onActivityResult.
 */
package com.VelriRen.security.app.lock.activities;

import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.VelriRen.security.app.lock.AppParameters;
import com.VelriRen.security.app.lock.ImageBlur;
import com.VelriRen.security.app.lock.R;
import com.VelriRen.security.app.lock.fragments.ImageSelectorFragment;
import com.VelriRen.security.app.lock.fragments.ImageSelectorFragment_;
import com.VelriRen.security.app.lock.fragments.IntruderFragment_;
import com.VelriRen.security.app.lock.fragments.LoginFragment_;
import com.VelriRen.security.app.lock.fragments.MainFragment;
import com.VelriRen.security.app.lock.fragments.MainFragment_;
import com.VelriRen.security.app.lock.fragments.PINChangeFragment;
import com.VelriRen.security.app.lock.fragments.PINChangeFragment_;
import com.VelriRen.security.app.lock.fragments.SettingsFragment;
import com.VelriRen.security.app.lock.fragments.SettingsFragment_;
import com.VelriRen.security.app.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.app.lock.ranking.RankingSystem;
import com.VelriRen.security.app.lock.reciver.MyDeviceAdminReceiver;
import com.VelriRen.security.app.lock.services.MonitorService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_main)
public class Main extends FragmentActivity implements OnFragmentInteractionListener {

    /**
     * Indexed by the saved "customBackIndex", so valid values are 0 to 7.
     */
    int[] resources = {R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5, R.drawable.p6, R.drawable.p7,
            R.drawable.p8};
    AppParameters p;

    @ViewById
    ImageView imgBack, imgBackBlured;

    @AnimationRes
    Animation apear_blur;

    /**
     * Shared by every action; each branch starts a fresh transaction before using it.
     */
    FragmentTransaction ft;

    private Handler h;
    boolean isAuthorizing;
    String authorizePKG = "";
    private String TAG = "Main Activity";

    /**
     * Set by action 4 so that onStop does not finish the activity while the system device-admin
     * screen covers it; onActivityResult clears it again.
     */
    private boolean isForOnActivityResult = false;

    /**
     * Set only by action 2, which shows its own rating prompt, so onStop then skips the other one.
     */
    private boolean isFastFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p = new AppParameters(this);

        isAuthorizing = getIntent().getBooleanExtra("isAuthorizing", false);

        if (isAuthorizing) {
            authorizePKG = getIntent().getStringExtra("authorizePKG");

        }

        h = new android.os.Handler();
        // The login fragment is added through action 0 after an 800 ms delay rather than directly
        // in onCreate.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                onFragmentInteraction(0);
            }
        }, 800);

    }

    @AfterViews
    void afterViews() {
        // Loads the unblurred image into the base view once the views are bound.
        getBackground(false);
    }

    /**
     * Runs on a worker thread, so decoding and blurring do not block the UI. A saved "background"
     * of 0 picks the system wallpaper; any other value picks the bundled drawable at
     * customBackIndex. Any exception is printed and leaves both views unchanged.
     */
    @Background
    void getBackground(boolean blured) {
        try {
            Drawable wallpaperDrawable;

            if (p.getInt("background") == 0) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperDrawable = wallpaperManager.getDrawable();

            } else {
                int index = p.getInt("customBackIndex");
                wallpaperDrawable = getResources().getDrawable(resources[index]);
            }

            if (blured) {
                // The blurred copy always goes to the overlay view with animation, and the plain
                // one to the base view without it, so both layers can be loaded independently.
                Bitmap bit = ImageBlur.fastblur(ImageBlur.drawableToBitmap(wallpaperDrawable), 100);
                updateBackground(bit, true);

            } else {
                Bitmap bit = ImageBlur.drawableToBitmap(wallpaperDrawable);
                updateBackground(bit, false);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    void updateBackground(Bitmap img, boolean animate) {
        if (animate) {
            imgBackBlured.setImageBitmap(img);
            imgBackBlured.setVisibility(View.VISIBLE);
            imgBackBlured.startAnimation(apear_blur);
        } else
            imgBack.setImageBitmap(img);

    }

    /**
     * After any back-stack change, the fragment now found in the container gets
     * onFragmentResumeHandler if it is the main or settings screen, so it refreshes when a
     * fragment stacked above it is popped.
     */
    private android.support.v4.app.FragmentManager.OnBackStackChangedListener getListener() {
        android.support.v4.app.FragmentManager.OnBackStackChangedListener result = new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                android.util.Log.d("MAIN", "<<<<<");

                android.support.v4.app.FragmentManager manager = Main.this.getSupportFragmentManager();

                if (manager != null) {
                    try {
                        Fragment f = manager.findFragmentById(R.id.container);
                        if (f instanceof MainFragment) {
                            ((MainFragment) f).onFragmentResumeHandler();

                        } else if (f instanceof SettingsFragment) {
                            ((SettingsFragment) f).onFragmentResumeHandler();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        return result;
    }

    @Override
    public void onBackPressed() {

        // While authorizing, back opens the home screen in a new task and finishes, instead of
        // popping fragments or returning to the previous activity.
        if (isAuthorizing) {

            Log.d(TAG, "onBackPressed Intent ---> Category_Home");
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);

            finish();

        } else {

            Log.d(TAG, "onBackPressed ---> super.onBackPressed()");

            super.onBackPressed();
        }

    }

    @Override
    protected void onStop() {

        super.onStop();

        // The monitor service is started on every stop, whichever flag is set.
        startService(new Intent(this, MonitorService.class));
        // Leaving the screen ends the activity, except while the device-admin request is pending,
        // because this activity must survive to receive that result.
        if (!isForOnActivityResult) {
            finish();
        }
        // Reached even after action 2's finish; the flag keeps that path from showing a second
        // prompt.
        if (!isFastFinish) {

            RankingSystem.ShowGooglePlusAndGooglePlayRank(this);

        }

    }

    @Override
    public void onFragmentInteraction(int action) {

        // Codes: 0 login, 1 main screen, 2 finish, 3 settings, 4 device admin, 888 intruder
        // screen, 999 and -999 PIN change, 777 image picker, -777 background reload; any other
        // value does nothing.
        if (action == 0) {

            try {
                ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                ft.add(R.id.container, new LoginFragment_());
                ft.commit();
                // Each call registers another listener, so repeated action 0 calls would run the
                // refresh once per registration.
                getSupportFragmentManager().addOnBackStackChangedListener(getListener());

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (action == 1) {

            h = new android.os.Handler();
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
                    ft.add(R.id.container, new MainFragment_());
                    // The delayed runnable can run after the activity saved its state, where a
                    // plain commit would throw IllegalStateException.
                    ft.commitAllowingStateLoss();
                    // Also loads the blurred overlay behind the main screen.
                    getBackground(true);

                }
            }, 600);

        } else if (action == 2) {

            // Set before finish so the resulting onStop skips the Play rating prompt.
            isFastFinish = true;
            finish();
            RankingSystem.ShowFacebookRank(this);

        }

        else if (action == 3) {

            ft = getSupportFragmentManager().beginTransaction();
            // Passing pop animations as well makes the fragment animate in reverse when back
            // removes it from the back stack.
            ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);

            SettingsFragment_ settingsF = new SettingsFragment_();

            ft.add(R.id.container, settingsF);
            ft.addToBackStack(null);

            ft.commit();

        } else if (action == 4) {

            ComponentName mDeviceAdminSample = new ComponentName(this, MyDeviceAdminReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_msg));
            // Any result, whatever its code, clears isForOnActivityResult in onActivityResult; the
            // request code itself is never checked.
            startActivityForResult(intent, 32165);

            isForOnActivityResult = true;

        } else if (action == 888) {

            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);
            ft.add(R.id.container, new IntruderFragment_());
            ft.addToBackStack(null);
            ft.commit();

        } else if (action == 999) {

            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);
            ft.add(R.id.container, new PINChangeFragment_());
            ft.addToBackStack(null);
            ft.commit();

        } else if (action == -999) {

            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);

            PINChangeFragment f = new PINChangeFragment_();
            // Same fragment as action 999, but created with isCorrectUser already true.
            f.isCorrectUser = true;

            ft.add(R.id.container, f);
            ft.addToBackStack(null);
            ft.commit();

        } else if (action == 777) {

            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.apear, R.anim.disapear, R.anim.apear, R.anim.disapear);

            ImageSelectorFragment f = new ImageSelectorFragment_();

            ft.add(R.id.container, f);
            ft.addToBackStack(null);
            ft.commit();

        } else if (action == -777) {

            // Reloads both layers so the base image and the blurred overlay reflect the newly
            // chosen background.
            getBackground(false);

            getBackground(true);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult");

        // Clearing the flag lets the next onStop finish the activity again.
        isForOnActivityResult = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "@#$ onDestroy");
    }
}
