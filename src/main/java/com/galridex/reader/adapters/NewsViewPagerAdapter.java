/*
 * Builds one news-feed fragment for each feed metadata entry, for use in a tabbed pager. The first
 * page is always flagged as favourites through the IS_FAV argument and every other page as a live
 * feed. Each fragment receives its entry serialized under META_ENTITY, and tab titles come from
 * the entry labels.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.fragments.NewsFeedFragment;

import java.util.ArrayList;

public class NewsViewPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<NewsFeedMetaEntity> mRssMetaDataList;

    public NewsViewPagerAdapter(FragmentManager fm, Context context, ArrayList<NewsFeedMetaEntity> rssMetaDataList) {
        super(fm);
        this.mRssMetaDataList = rssMetaDataList;
    }


    @Override
    public Fragment getItem(int position) {
        NewsFeedFragment newsFeedFragment = new NewsFeedFragment();
        Bundle bundle = new Bundle();
        if (position == 0) {
            bundle.putBoolean("IS_FAV", true);
        } else {
            bundle.putBoolean("IS_FAV", false);
        }
        bundle.putSerializable("META_ENTITY", mRssMetaDataList.get(position));

        newsFeedFragment.setArguments(bundle);
        return newsFeedFragment;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages, so getItem and getPageTitle are not asked for any
        // position.
        return mRssMetaDataList != null ? mRssMetaDataList.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mRssMetaDataList.get(position).getLabel();
    }

}
