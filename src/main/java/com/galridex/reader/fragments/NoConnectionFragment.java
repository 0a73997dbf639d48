package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.utility.Utility;

/**
 * The home screen's offline page for one tab (argument TAB_TITLE). Retry, once online, rebuilds
 * that tab through HomeScreenActivity.selectItem; mRefreshTab makes it run although the tab is current.
 */
public class NoConnectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.no_connection_fragment, container, false);
        v.findViewById(R.id.retry_label_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While still offline the click does nothing, as in NoConnectionActivity.
                if (Utility.isInternetConnected(getActivity()) && getActivity() instanceof HomeScreenActivity) {
                    HomeScreenActivity.mRefreshTab = true;
                    ((HomeScreenActivity) getActivity()).selectItemWithInvalidateOptionsMenu(getArguments().getString("TAB_TITLE"));
                }
            }
        });
        return v;
    }
}
