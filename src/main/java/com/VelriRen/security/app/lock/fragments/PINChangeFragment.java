/*
 * Runs a PIN change as steps driven by OK presses: verified and newPIN hold the current step, and
 * the field is cleared after each press. The PIN is saved only as LoginFragment.md5 of its text,
 * under the same key this class checks against, and saving also clears RecoveryRequest.
 */
package com.VelriRen.security.app.lock.fragments;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.VelriRen.security.app.lock.AppParameters;
import com.VelriRen.security.app.lock.R;
import com.VelriRen.security.app.lock.inetrfaces.OnFragmentInteractionListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Asks the current PIN unless isCorrectUser (set after recovery), then the new PIN twice.
 */
@EFragment(R.layout.fragment_pin_change)
public class PINChangeFragment extends Fragment {

    /**
     * Must be set before the views are injected: afterViews copies it into verified to skip the
     * current-PIN step, and it is read again after saving.
     */
    public boolean isCorrectUser = false;
    private boolean verified;
    /**
     * Empty while no first new PIN is held.
     */
    private String newPIN = "";
    @ViewById
    TextView txtStep;
    @ViewById
    EditText edtPIN;
    AppParameters p;

    @AfterViews
    void afterViews() {
        p = new AppParameters(getActivity());
        verified = isCorrectUser;
        txtStep.setText(verified ? R.string.new_pin : R.string.current_pin);
    }

    private void toast(int message) {
        Toast.makeText(getActivity(), getString(message), Toast.LENGTH_SHORT).show();
    }

    @Click
    void btnOk() {
        String s = edtPIN.getText().toString();
        edtPIN.setText("");
        if (!verified) {
            if (LoginFragment.md5(s).equals(p.getString("Pdf!ghI@ujN#"))) {
                verified = true;
                txtStep.setText(R.string.new_pin);
            } else
                toast(R.string.wrong);
        } else if (newPIN.length() == 0) {
            // Fewer than 4 characters, e.g. "123", is refused and the step stays the same.
            if (s.length() < 4) {
                toast(R.string.tooshort);
            } else {
                newPIN = s;
                txtStep.setText(R.string.enteragain);
            }
        } else if (!newPIN.equals(s)) {
            // A mismatch drops the first entry, so 1234 followed by 1243 goes back to asking for a
            // new PIN.
            newPIN = "";
            toast(R.string.mis);
            txtStep.setText(R.string.new_pin);
        } else {
            p.setString(LoginFragment.md5(s), "Pdf!ghI@ujN#");
            p.setBoolean(false, "RecoveryRequest");
            toast(R.string.changed);
            getFragmentManager().popBackStack();
            // After recovery the lock screen is gone, so the main screen is opened.
            if (isCorrectUser)
                ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(1);
        }
    }
}
