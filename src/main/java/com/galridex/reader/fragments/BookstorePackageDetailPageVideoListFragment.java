/*
 * Builds the package tab of videos by reusing BookstorePackageDetailPageBookListFragment.showItems
 * on the shared list layout. The fixed type "videos" is used both to fetch the items from the
 * hosting StorePackageDetailActivity and to configure the adapter.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;

/**
 * A package page's tab of its videos, taken from the hosting StorePackageDetailActivity.
 */
public class BookstorePackageDetailPageVideoListFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_package_detail_page_list, container, false);
        BookstorePackageDetailPageBookListFragment.showItems(view,
                ((StorePackageDetailActivity) getActivity()).getPackageItems("videos"), "videos");
        return view;
    }
}
