/*
 * Builds a tab listing a package's tests. It inflates the shared package list layout, reads the
 * test list directly from the hosting StorePackageDetailActivity, and shows it in a grid whose
 * column count comes from resources. The list is read once per view creation, so later changes in
 * the activity are not seen until the view is rebuilt.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.StorePackageDetailPageAssessmentListAdapter;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

/**
 * A package page's tab of its tests, taken from the hosting StorePackageDetailActivity.
 */
public class BookstorePackageDetailPageAssessmentListFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_package_detail_page_list, container, false);
        ArrayList<AssessmentEntity> items = ((StorePackageDetailActivity) getActivity()).getPackageAssessments();
        RecyclerView list = view.findViewById(R.id.package_item_list);
        list.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_columns_count_list)));
        list.setAdapter(new StorePackageDetailPageAssessmentListAdapter(getActivity(), items));
        // An empty list still gets an adapter, and the no-data text is shown in its place.
        view.findViewById(R.id.no_data_text).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }
}
