/*
 * Hosts the store's tabbed pages: it builds a StoreHomeViewPagerAdapter from build and
 * organization settings, binds it to a pager and to the host activity's tab bar, and logs the
 * store visit to Firebase Analytics. All setup happens in onActivityCreated, after onAttach has
 * captured the host and onCreateView has found the views, since it needs both.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.adapters.StoreHomeViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragmentV2 extends Fragment {
    /**
     * Cast in onAttach, so the fragment must be attached to a HomeScreenActivity or the cast
     * throws ClassCastException.
     */
    private HomeScreenActivity mActivity;
    private UnScrollableViewPager mViewPager;
    public TabLayout mTabLayout;
    ApplicationLevel mApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (HomeScreenActivity) activity;
        mApp = ApplicationLevel.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment_v2, container,
                false);
        mViewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);
        // The tab bar belongs to the host activity's layout, not to this fragment's view.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        if (mTabLayout != null) {
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
        // Storage-write and phone-state permissions are requested with request code 1 only when
        // Utility.hasPermissions reports them missing.
        if (!Utility.hasPermissions(getActivity(), PERMISSIONS)) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
        }
        boolean isGateOrUPSC = false;

        // Builds whose packageName string contains "gate" or "upsc" set the flag passed to the
        // adapter.
        if (getResources().getString(R.string.packageName).contains("gate") || getResources().getString(R.string.packageName).contains("upsc")) {
            isGateOrUPSC = true;

        }

        SessionUtility prefUtility = SessionUtility.getInstance(mActivity);
        boolean isBlogEnabled = false;
        String storeTheme = null, landingScreen = null;
        try {
            JSONObject androidOptions = prefUtility.getOrgResponseJson().getJSONObject("androidOptions");
            // The blog page counts as enabled only when the org's androidOptions has blog true and
            // blogLocation "store", case ignored; a JSONException leaves it off and both strings
            // null.
            if (androidOptions.optBoolean("blog", false) && androidOptions.optString("blogLocation", "").equalsIgnoreCase("store")) {
                isBlogEnabled = true;
            }
            landingScreen = androidOptions.optString("landingScreen", "");
            storeTheme = androidOptions.optString("storeTheme", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StoreHomeViewPagerAdapter adapter = new StoreHomeViewPagerAdapter(getChildFragmentManager(), mActivity, isGateOrUPSC, isBlogEnabled, storeTheme);
        mViewPager.setAdapter(adapter);
        // With more than two pages every page is kept alive, e.g. 4 pages give a limit of 4; with
        // one or two pages the ViewPager default limit of 1 already keeps both.
        if (adapter.getCount() > 2) {
            mViewPager.setOffscreenPageLimit(adapter.getCount());
        }

        // A single page needs no tabs, so the host hides its store tab bar.
        if (adapter.getCount() == 1) {
            mActivity.hideStoreTabLayout();
        }
        mTabLayout.setupWithViewPager(mViewPager);
        // Opens the second page only when the session has store courses, there are at least two
        // pages, the blog is enabled and the landing screen is "blog"; isBlogEnabled is tested
        // before landingScreen, so a null landingScreen after a failed parse is never compared.
        if (prefUtility.hasStoreCourses() && adapter.getCount() > 1 && isBlogEnabled && landingScreen.equalsIgnoreCase("blog")) {
            mViewPager.setCurrentItem(1);
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
