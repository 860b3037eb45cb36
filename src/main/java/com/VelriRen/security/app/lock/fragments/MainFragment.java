/*
 * Builds the home screen: a line with the unseen intruder count and the last intruder time, and a
 * list of launchable apps, each a Switch that saves its lock state in PUDB.
 * onFragmentResumeHandler rebuilds both from stored data and can be run again to refresh. The
 * buttons only pass action codes to the host activity.
 */
package com.VelriRen.security.app.lock.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.VelriRen.security.app.lock.AppParameters;
import com.VelriRen.security.app.lock.R;
import com.VelriRen.security.app.lock.db.PUDB;
import com.VelriRen.security.app.lock.inetrfaces.OnFragmentInteractionListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The installed apps, each with a lock switch, and the way to the other screens.
 */
@EFragment(R.layout.fragment_main)
public class MainFragment extends Fragment {

    @ViewById
    TextView txtIntruders;
    @ViewById
    ListView lstApps;
    /**
     * Created in afterViews; onFragmentResumeHandler needs them and so must not run before it.
     */
    AppParameters p;
    PUDB db;

    @AfterViews
    void afterViews() {
        p = new AppParameters(getActivity());
        db = new PUDB(getActivity());
        onFragmentResumeHandler();
    }

    public void onFragmentResumeHandler() {
        // LastIntruderTime is "" until set and is then shown as the never string; otherwise it
        // holds epoch milliseconds as text.
        String last = p.getString("LastIntruderTime");
        txtIntruders.setText(getString(R.string.intruders_info, db.countUnseenIntruders(), last.length() == 0
                ? getString(R.string.never) : DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(last)))));

        final PackageManager pm = getActivity().getPackageManager();
        // MAIN with LAUNCHER matches launcher icons; an app with two such activities is listed
        // twice, and both rows share one lock state keyed by package.
        List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // This app stays out of the list: locking it would lock the lock screen itself.
        for (Iterator<ResolveInfo> it = apps.iterator(); it.hasNext(); )
            if (it.next().activityInfo.packageName.equals(getActivity().getPackageName()))
                it.remove();
        lstApps.setAdapter(new ArrayAdapter<ResolveInfo>(getActivity(), 0, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final String pkg = getItem(position).activityInfo.packageName;
                Switch lock = new Switch(getContext());
                lock.setText(getItem(position).loadLabel(pm));
                lock.setTextColor(Color.WHITE);
                // The state is set before the listener is attached, so showing a row writes
                // nothing back to the database.
                lock.setChecked(db.isLocked(pkg));
                lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Turning a switch on inserts the package and turning it off deletes it;
                        // MonitorService sees the change at its next isLocked query.
                        db.setLocked(pkg, isChecked);
                    }
                });
                return lock;
            }
        });
    }

    /**
     * The cast assumes the host implements OnFragmentInteractionListener; what each code opens is
     * decided there.
     */
    private void open(int action) {
        ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(action);
    }

    @Click
    void btnSettings() {
        open(3);
    }

    @Click
    void btnIntruders() {
        open(888);
    }

    @Click
    void btnChangePIN() {
        open(999);
    }
}
