/*
 * Shows the categories passed under BLOG_CATEGORIES_LIST in a vertical RecyclerView, or a no-data
 * message and icon when the list is empty. Views found in onCreateView are filled in
 * onActivityCreated, and a tap opens BlogsCategoryListActivity with the category title.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BlogsCategoryListActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class BlogsCategoryListFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener
{

    private Bundle args;
    private TextView noNewsTextView;
    private ImageView mNoContentIcon;
    private RecyclerView mCategoriesList;
    private StoreItemVerticalListAdapter mAdapter;
    /**
     * Starts as an empty list, so with no arguments the size check below shows the empty state.
     */
    private ArrayList<StoreCategoryEntity> mCategories = new ArrayList<>();

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.rss_item_list, container, false);

        mCategoriesList = (RecyclerView)view.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView)view.findViewById(R.id.rss_no_news);
        mNoContentIcon = (ImageView)view.findViewById(R.id.empty_list_icon);

        return view;

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

        args = getArguments();

        if (args != null)
        {

            mCategories = (ArrayList<StoreCategoryEntity>)args.getSerializable("BLOG_CATEGORIES_LIST");

            // The fragment is its own click listener, so taps come back to onItemClick.
            mAdapter = new StoreItemVerticalListAdapter(getActivity(), mCategories, this);

            mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

            mCategoriesList.setAdapter(mAdapter);

        }

        // A non-empty list hides the message and icon. An empty one shows the no-data text with
        // the large no-data drawable.
        if (mCategories.size() > 0)
        {

            noNewsTextView.setVisibility(View.GONE);
            mNoContentIcon.setVisibility(View.GONE);

        }
        else
        {

            noNewsTextView.setText(getActivity().getString(R.string.no_data_message));
            noNewsTextView.setVisibility(View.VISIBLE);
            mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
            mNoContentIcon.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onItemClick (StoreCategoryEntity item)
    {

        Intent intentNewsDetailActivity = new Intent(getActivity(), BlogsCategoryListActivity.class);
        // Only the title goes along, under the key "category". In BlogContainerFragment this title
        // comes from the server's _id.filter value.
        intentNewsDetailActivity.putExtra("category", item.getTitle().toString());

        startActivity(intentNewsDetailActivity);

    }

}
