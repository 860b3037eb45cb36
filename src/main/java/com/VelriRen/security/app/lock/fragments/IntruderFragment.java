/*
 * Reads every intruder record from PUDB into a list whose rows are built in code from the saved
 * photo, the formatted time and the tried PIN, and then marks all records seen. The list is loaded
 * before setIntrudersSeen runs, and MainFragment's unseen count is zero the next time it
 * refreshes.
 */
package com.VelriRen.security.app.lock.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.VelriRen.security.app.lock.R;
import com.VelriRen.security.app.lock.db.PUDB;
import com.VelriRen.security.app.lock.model.Intruder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.text.DateFormat;
import java.util.Date;

/**
 * The intruders, newest first, with photo, time and the PIN tried; opening it marks them seen.
 */
@EFragment(R.layout.fragment_intruders)
public class IntruderFragment extends Fragment {

    @ViewById
    ListView lstIntruders;
    @ViewById
    TextView txtEmpty;

    @AfterViews
    void afterViews() {
        PUDB db = new PUDB(getActivity());
        // txtEmpty is shown in place of the list when there are no records.
        lstIntruders.setEmptyView(txtEmpty);
        lstIntruders.setAdapter(new ArrayAdapter<Intruder>(getActivity(), 0, db.getIntruders()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Intruder intruder = getItem(position);
                LinearLayout row = new LinearLayout(getContext());
                ImageView photo = new ImageView(getContext());
                // The photo is decoded from its file each time a row is built; a missing file
                // gives a null bitmap and an empty image.
                photo.setImageBitmap(BitmapFactory.decodeFile(intruder.Path));
                row.addView(photo, 160, 160);
                TextView text = new TextView(getContext());
                text.setTextColor(Color.WHITE);
                // Time is epoch milliseconds stored as text, formatted in the device's default
                // date and time style.
                text.setText(getString(R.string.intruder_row, DateFormat.getDateTimeInstance().format(
                        new Date(Long.parseLong(intruder.Time))), intruder.Password));
                row.addView(text);
                return row;
            }
        });
        db.setIntrudersSeen();
    }
}
