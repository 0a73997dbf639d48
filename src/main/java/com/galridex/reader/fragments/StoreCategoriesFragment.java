/*
 * Shows one level of store categories in a vertical list and, on a tap, replaces the current
 * screen with the category screen for the chosen entry. The category list, breadcrumb, query, type
 * and level come from the fragment arguments. onCreateView stores the bundle, and
 * onActivityCreated reads it and sets the adapter, which reports taps back to onItemClick.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreCategoriesFragment extends Fragment  implements StoreItemVerticalListAdapter.OnItemClickListener {

    private ArrayList<StoreCategoryEntity> mCategories;
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private RecyclerView mCategoriesList;
    private String mType = "";
    /**
     * Default used only when there are no arguments; when arguments exist but lack the key, getInt
     * returns 0 instead.
     */
    private int mLevel = 1;
    private String mQueryData = "";
    Bundle args;

    public StoreCategoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = v.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        args = getArguments();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity> ) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            mLevel = args.getInt("ITEM_LEVEL");
        }
        mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(getActivity(), mCategories, this));
    }

    @Override
    public void onItemClick(StoreCategoryEntity itemVerticalEntity) {
        // Passes the current type, level, query and breadcrumb on unchanged with the tapped title;
        // this fragment does not advance the level itself.
        Intent storeIntent = new Intent(getActivity(), StoreCategoryActivity.class);
        storeIntent.putExtra("ITEM_TYPE", mType);
        storeIntent.putExtra("ITEM_LEVEL", mLevel);
        storeIntent.putExtra("ITEM_TITLE", itemVerticalEntity.getTitle());
        storeIntent.putExtra("QUERY_DATA", mQueryData);
        storeIntent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // Finishes the hosting activity before starting the new one, so the category screen
        // replaces the current one rather than stacking on it.
        getActivity().finish();
        getActivity().startActivity(storeIntent);
    }
}
