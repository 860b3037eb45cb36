/*
 * Edits settings that other code reads from AppParameters: the background mode, the
 * CaptureOnlyIfPasswordWrong flag, the relock delay and the recovery email. Each control writes
 * its key as soon as it changes, and onFragmentResumeHandler reloads every view from the stored
 * values. The image and admin buttons only send codes 777 and 4 to the host activity.
 */
package com.VelriRen.security.app.lock.fragments;

import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.VelriRen.security.app.lock.AppParameters;
import com.VelriRen.security.app.lock.Constatns;
import com.VelriRen.security.app.lock.R;
import com.VelriRen.security.app.lock.inetrfaces.OnFragmentInteractionListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings)
public class SettingsFragment extends Fragment {

    /**
     * In the order of R.array.relock; MonitorService reads the chosen one from "relockTime".
     */
    static final int[] RELOCK_TIMES = {Constatns.IMMEDIATE_AFTER_0_TIME, Constatns.IMMEDIATE_AFTER_1_TIME,
            Constatns.IMMEDIATE_AFTER_2_TIME, Constatns.IMMEDIATE_AFTER_5_TIME, Constatns.IMMEDIATE_AFTER_10_TIME,
            Constatns.IMMEDIATE_AFTER_15_TIME, Constatns.IMMEDIATE_AFTER_30_TIME, Constatns.IMMEDIATE_AFTER_60_TIME};

    @ViewById
    TextView txtBackground;
    @ViewById
    Switch swCapture;
    @ViewById
    Spinner spnRelock;
    @ViewById
    EditText edtEmail;
    AppParameters p;

    @AfterViews
    void afterViews() {
        p = new AppParameters(getActivity());
        onFragmentResumeHandler();
    }

    public void onFragmentResumeHandler() {
        // A background of 0 means the wallpaper; otherwise the 0-based customBackIndex is shown
        // counting from 1, so index 2 reads as image 3.
        txtBackground.setText(p.getInt("background") == 0 ? getString(R.string.wallpaper)
                : getString(R.string.image_n, p.getInt("customBackIndex") + 1));
        // True when never set.
        swCapture.setChecked(p.getBoolean("CaptureOnlyIfPasswordWrong", true));
        // The stored delay is matched back to its spinner position; if no entry equals it, the
        // spinner keeps its current position.
        for (int i = 0; i < RELOCK_TIMES.length; i++)
            if (RELOCK_TIMES[i] == p.getInt("relockTime"))
                spnRelock.setSelection(i);
        edtEmail.setText(p.getString("PINRECOVERY"));
    }

    private void open(int action) {
        ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(action);
    }

    @Click
    void btnWallpaper() {
        // Saves wallpaper mode, sends -777 just as ImageSelectorFragment does after a pick, and
        // then refreshes the label, because this fragment stays on screen.
        p.setInt(0, "background");
        open(-777);
        onFragmentResumeHandler();
    }

    @Click
    void btnImage() {
        open(777);
    }

    @CheckedChange
    void swCapture(boolean isChecked) {
        p.setBoolean(isChecked, "CaptureOnlyIfPasswordWrong");
    }

    @ItemSelect
    void spnRelock(boolean selected, int position) {
        // selected is false when nothing is selected, and in that case the stored delay is kept.
        if (selected)
            p.setInt(RELOCK_TIMES[position], "relockTime");
    }

    @Click
    void btnEmail() {
        // Trimmed so spaces around the address still pass the pattern; an invalid address leaves
        // the saved one unchanged.
        String email = edtEmail.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            p.setString(email, "PINRECOVERY");
            Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getActivity(), getString(R.string.notemail), Toast.LENGTH_SHORT).show();
    }

    @Click
    void btnAdmin() {
        open(4);
    }
}
