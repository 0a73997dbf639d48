/*
 * Builds a package tab of courses or eBooks. onCreateView reads ITEM_TYPE from the arguments,
 * falling back to "eBooks" when the argument or the whole bundle is missing. It fetches that
 * kind's items from the hosting StorePackageDetailActivity and hands them to showItems. The video
 * tab also calls showItems, with the "videos" type on the same layout.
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
import com.galridex.reader.adapters.StorePackageDetailPageBookListAdapter;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

/**
 * A package page's tab of its courses or eBooks (ITEM_TYPE), taken from the hosting
 * StorePackageDetailActivity.
 */
public class BookstorePackageDetailPageBookListFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_package_detail_page_list, container, false);
        String type = getArguments() != null ? getArguments().getString("ITEM_TYPE", "eBooks") : "eBooks";
        showItems(view, ((StorePackageDetailActivity) getActivity()).getPackageItems(type), type);
        return view;
    }

    /** Shows the items in a grid, or the no-data text when there are none. */
    static void showItems(View view, ArrayList<BookEntity> items, String type) {
        RecyclerView list = view.findViewById(R.id.package_item_list);
        list.setLayoutManager(new GridLayoutManager(view.getContext(),
                view.getResources().getInteger(R.integer.store_columns_count_list)));
        // The same type string used to fetch the items reaches the adapter. The items must be
        // non-null, because isEmpty is called on them next.
        list.setAdapter(new StorePackageDetailPageBookListAdapter(view.getContext(), items, type));
        view.findViewById(R.id.no_data_text).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
