/*
 * Shows the current user's profile picture enlarged and returns to the profile on tap.
 * onCreateView builds the picture URL from the API root, the user id and session token from
 * ApplicationLevel, and the stored profilePicVersion. It loads the picture with a cross-fade,
 * falling back to the default avatar on error. Tapping the image calls zoomOut, which puts a new
 * ProfileFragment back into the content frame and resets the title.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;

/**
 * The profile picture at full size (opened by tapping the avatar on the profile). zoomOut() goes
 * back to the profile view in the same container.
 */
public class ProfileZoomFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_zoom_fragment, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The v parameter carries the stored picture version, so a new version yields a new URL
        // and Glide's URL-keyed cache does not serve the old picture.
        String picUrl = ApiClient.getRootUrl() + "profile/" + app.getUserId_2() + "/pic?userId=" + app.getUserId_2()
                + "&authToken=" + app.getSessionId() + "&v="
                + SessionUtility.getInstance(getActivity()).getUserInfoByStringKey("profilePicVersion");
        GlideApp.with(this)
                .load(picUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .error(R.drawable.avatar)
                .into((ImageView) view.findViewById(R.id.my_profile_pic));
        view.findViewById(R.id.my_profile_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
        return view;
    }

    public void zoomOut() {
        // Without an activity there is no fragment manager to run the transaction, so nothing is
        // done.
        if (getActivity() == null) {
            return;
        }
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ProfileFragment(), "Profile_Fragment").commit();
        getActivity().setTitle(getString(R.string.my_profile));
    }
}
