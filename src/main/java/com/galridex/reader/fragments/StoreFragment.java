package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;

/**
 * A store tab for one type (ITEM_TYPE "eBooks" | "assessments" | "packages"): the grid of all that
 * type's items, paged, each opening its store page. The grid is StoreEndLevelItemsFragment in its
 * search form with an empty term (query {}, level 1), which lists every item of the type.
 */
public class StoreFragment extends Fragment {

    /** The type shown. */
    protected String getItemType() {
        return getArguments() != null ? getArguments().getString("ITEM_TYPE", "eBooks") : "eBooks";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_type_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.store_type_items_container) == null) {
            StoreEndLevelItemsFragment items = new StoreEndLevelItemsFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", getItemType());
            args.putBoolean("IS_SEARCH", true);
            args.putString("SEARCH_QUERY", "");
            items.setArguments(args);
            getChildFragmentManager().beginTransaction().add(R.id.store_type_items_container, items).commit();
        }
    }
}
