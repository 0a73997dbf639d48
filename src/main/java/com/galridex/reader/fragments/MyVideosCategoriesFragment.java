/*
 * Shows store categories handed in through fragment arguments as a vertical list. On a tap it
 * replaces the host activity with LibraryVideoCategoryActivity, passing on the type, level, query
 * data and breadcrumb it received plus the tapped category's title. onCreateView builds the list
 * and keeps the arguments. onActivityCreated runs after it, copies the arguments into fields and
 * attaches the adapter that reports taps back to onItemClick.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class MyVideosCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private ArrayList<StoreCategoryEntity> mCategories;
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";
    Bundle args;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_categories_fragment, container, false);

        mCategoriesList = (RecyclerView) view.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Only kept here; onActivityCreated unpacks them once the view exists.
        args = getArguments();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments the field defaults survive (empty breadcrumb and strings, level 1) and
        // mCategories stays null. With arguments, a missing key replaces its default with null, or
        // with 0 for ITEM_LEVEL.
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            mLevel = args.getInt("ITEM_LEVEL");
        }

        mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(getActivity(), mCategories, this));
    }

    @Override
    public void onItemClick(StoreCategoryEntity item) {
        Intent intent = new Intent(getActivity(), LibraryVideoCategoryActivity.class);
        intent.putExtra("ITEM_TYPE", mType);
        intent.putExtra("ITEM_LEVEL", mLevel);
        intent.putExtra("ITEM_TITLE", item.getTitle());
        intent.putExtra("QUERY_DATA", mQueryData);
        intent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // finish() only marks this activity to close, so starting the next screen afterwards still
        // works; the new screen takes this one's place, and Back does not return to it.
        getActivity().finish();
        getActivity().startActivity(intent);
    }
}
