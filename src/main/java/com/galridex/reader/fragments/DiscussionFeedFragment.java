/*
 * Builds a tabbed discussion screen by pairing a pager in this fragment's layout with the host
 * activity's tab bar. onAttach stores the activity and application singleton, and onCreateView
 * picks tab labels from the login state and package name. onActivityCreated, which runs
 * afterwards, attaches the adapter with those labels, sizes the offscreen limit to the tab count
 * and installs icon tabs. It finishes by logging a screen event to Firebase Analytics.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.DiscussionFeedViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.SessionUtility;

public class DiscussionFeedFragment extends Fragment {

    ApplicationLevel mApp;
    private Activity mActivity;
    private UnScrollableViewPager mViewPager;
    /**
     * ICONS is indexed in step with LABELS; a logged-in user gets three labels matching these
     * three icons.
     */
    private final int[] ICONS = {R.drawable.ic_all, R.drawable.ic_my_feed, R.drawable.ic_trending};
    private String[] LABELS;
    private TabLayout mTabLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment_v2, container, false);
        mViewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);

        // The tab bar belongs to the activity's layout, not this fragment's view, so it is looked
        // up through the stored activity.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        SessionUtility session = SessionUtility.getInstance(mActivity);
        String pkgName = getResources().getString(R.string.packageName);
        if (session.isLoggedIn()) {
            LABELS = new String[]{"All   ", "Mine  ", "Trending"};
        } else if (pkgName.contains("suraasa")) {
            LABELS = new String[]{"All   "};
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Discussions");
        mViewPager.setAdapter(new DiscussionFeedViewPagerAdapter(getChildFragmentManager(), LABELS));
        mTabLayout.setupWithViewPager(mViewPager);
        // Setting the offscreen limit to the tab count keeps every page alive while switching
        // tabs.
        mViewPager.setOffscreenPageLimit(mTabLayout.getTabCount());
        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorSecondryLight));

        // Custom icon tabs are built only when there is more than one tab; a single tab hides the
        // bar instead.
        if (mTabLayout.getTabCount() > 1) {
            for (byte i = 0; i < mTabLayout.getTabCount(); i++) {
                // custom_tab is inflated without a parent and its root is cast to TextView to
                // carry both the label and the leading icon.
                TextView v = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
                ((TextView) v).setText(LABELS[i]);
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(ICONS[i], 0, 0, 0);
                mTabLayout.getTabAt(i).setCustomView(v);
            }
        } else {
            mTabLayout.setVisibility(View.GONE);
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Discussion Feed Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
