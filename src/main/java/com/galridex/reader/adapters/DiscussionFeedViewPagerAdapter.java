package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;

/**
 * Pages of the organisation discussion feed: one per tab label. "Trending" is the hashtag list,
 * every other label a DiscussionFragment of that feed type. The labels are padded with spaces for
 * the tabs, so the feed type is the trimmed label.
 */
public class DiscussionFeedViewPagerAdapter extends FragmentStatePagerAdapter {

    private final String[] mLabels;

    public DiscussionFeedViewPagerAdapter(FragmentManager fm, String[] labels) {
        super(fm);
        mLabels = labels;
    }

    @Override
    public Fragment getItem(int position) {
        String type = mLabels[position].trim();
        if (type.equalsIgnoreCase("Trending")) {
            return new TrendingFeedFragment();
        }
        DiscussionFragment fragment = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString("FEED_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mLabels == null ? 0 : mLabels.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mLabels[position];
    }
}
