/*
 * Builds the search result tabs, each one a StoreEndLevelItemsFragment. The tab titles are fixed
 * at construction from session settings. Each fragment receives the item type that matches its tab
 * title, a search flag and the current query. updateSearchQuery, together with getItemPosition
 * returning POSITION_NONE, makes the pager drop its existing fragments and create new ones that
 * carry the new query.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class SearchResultPagerAdapter extends FragmentStatePagerAdapter {

    private Activity mActivity;
    /**
     * The list order sets the page order, and its size is the page count.
     */
    private ArrayList<String> TITLES;
    private String mSearchQuery = "";

    public SearchResultPagerAdapter(FragmentManager fm, Activity activity, String searchQuery) {

        super(fm);

        mActivity = activity;

        mSearchQuery = searchQuery;

        initializeTitles();
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = new StoreEndLevelItemsFragment();
        Bundle bundle = new Bundle();
        // The item type is found by matching the title against the same localized strings used to
        // build TITLES. The same string resources are used in both places, so each title matches
        // one branch.
        if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_COURSES_TAB))) {
            bundle.putString("ITEM_TYPE", "courses");
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_EBOOKS_TAB))) {
            bundle.putString("ITEM_TYPE", "eBooks");
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))) {
            bundle.putString("ITEM_TYPE", "assessments");
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_VIDEOS_TAB))) {
            bundle.putString("ITEM_TYPE", "videos");
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_PACKAGES_TAB))) {
            bundle.putString("ITEM_TYPE", "packages");
        }

        // Every page is flagged as a search and given the current query.
        bundle.putBoolean("IS_SEARCH", true);
        bundle.putString("SEARCH_QUERY", mSearchQuery);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Combined with POSITION_NONE, this makes the pager discard its current fragments and call
     * getItem again, so each page is rebuilt with the new query.
     */
    public void updateSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone forces recreation on every data change.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    private void initializeTitles() {

        SessionUtility sessionUtility = SessionUtility.getInstance(mActivity);
        TITLES = new ArrayList<>();

        // Course support yields a single courses tab. Otherwise, each enabled organization flag
        // adds one tab, so there can be anywhere from zero to four tabs.
        if (sessionUtility.hasCourseSupport()) {
            TITLES.add(mActivity.getString(R.string.STORE_COURSES_TAB));
        } else {
            if (sessionUtility.getBooleanFromOrgByTag("storeEbooks")) {
                TITLES.add(mActivity.getString(R.string.STORE_EBOOKS_TAB));
            }
            if (sessionUtility.getBooleanFromOrgByTag("storeAssessments")) {
                TITLES.add(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB));
            }
            if (sessionUtility.getBooleanFromOrgByTag("storeVideos")) {
                TITLES.add(mActivity.getString(R.string.STORE_VIDEOS_TAB));
            }
            if (sessionUtility.getBooleanFromOrgByTag("storePackages")) {
                TITLES.add(mActivity.getString(R.string.STORE_PACKAGES_TAB));
            }
        }
    }
}
