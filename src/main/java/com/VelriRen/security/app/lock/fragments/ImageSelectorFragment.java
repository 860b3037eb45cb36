/*
 * Shows the images in IMAGES as a grid. A tap stores that image's position as the custom
 * background, leaves the back stack and sends action -777 to the host activity. Because the
 * position is what gets saved, reordering IMAGES changes which image a stored index means.
 */
package com.VelriRen.security.app.lock.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.VelriRen.security.app.lock.AppParameters;
import com.VelriRen.security.app.lock.R;
import com.VelriRen.security.app.lock.inetrfaces.OnFragmentInteractionListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_image_selector)
public class ImageSelectorFragment extends Fragment {

    /**
     * In the order of Main's resources, which "customBackIndex" indexes.
     */
    static final Integer[] IMAGES = {R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5,
            R.drawable.p6, R.drawable.p7, R.drawable.p8};

    @ViewById
    GridView gvImages;

    @AfterViews
    void afterViews() {
        // Layout 0 is never inflated because getView is overridden; each cell is a new ImageView
        // 320 px tall.
        gvImages.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, IMAGES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = new ImageView(getContext());
                image.setImageResource(getItem(position));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
                return image;
            }
        });
    }

    @ItemClick
    void gvImages(int position) {
        AppParameters p = new AppParameters(getActivity());
        // A background value of 1 picks a custom image; SettingsFragment reads 0 as the wallpaper
        // and shows the index plus one.
        p.setInt(1, "background");
        p.setInt(position, "customBackIndex");
        // The cast assumes the host implements OnFragmentInteractionListener.
        getFragmentManager().popBackStack();
        ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(-777);
    }
}
