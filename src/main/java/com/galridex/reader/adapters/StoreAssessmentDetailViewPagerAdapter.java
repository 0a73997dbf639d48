/*
 * Provides a one-page pager whose only page is a description fragment for an assessment. That
 * fragment receives the item type "assessments" and the assessment's web URL.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StoreAssessmentDetailViewPagerAdapter extends FragmentPagerAdapter {


    private ArrayList<String> TITLES;

    private String assessmentWebUrl;

    public StoreAssessmentDetailViewPagerAdapter(FragmentManager fm, Context context, String assessmentWebUrl) {

        super(fm);

        this.assessmentWebUrl = assessmentWebUrl;

        // Only one title is added, so getCount is 1 and the pager only ever asks getItem for
        // position 0.
        TITLES = new ArrayList<>();


        TITLES.add(context.getString(R.string.description));
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {

            Fragment fragment = new StoreItemDescriptionFragment();

            Bundle bundle = new Bundle();

            bundle.putString("ITEM_TYPE", "assessments");
            bundle.putString("ITEM_WEB_URL", assessmentWebUrl);
            fragment.setArguments(bundle);

            return fragment;
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }
}
