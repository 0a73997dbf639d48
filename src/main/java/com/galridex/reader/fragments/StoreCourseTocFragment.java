/*
 * Shows a course's table of contents as a multi-level list. onCreateView sets up a vertical list
 * without nested scrolling. onActivityCreated, only when the arguments carry ITEM_LIST, wraps that
 * list in the course items adapter and applies the open and toggle settings.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseItemsListAdapter;

import java.util.ArrayList;

public class StoreCourseTocFragment extends Fragment {

    private MultiLevelRecyclerView mCourseItemsRecyclerView;

    public StoreCourseTocFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_course_toc_fragment, container, false);
        mCourseItemsRecyclerView = (MultiLevelRecyclerView) v.findViewById(R.id.course_item_list);
        mCourseItemsRecyclerView.setVisibility(View.VISIBLE);
        mCourseItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // With nested scrolling off, the list does not pass its scroll movement on to an enclosing
        // scrolling parent.
        mCourseItemsRecyclerView.setNestedScrollingEnabled(false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("ITEM_LIST")) {
            // A raw ArrayList, passed as is to the adapter; the element type is left to
            // CourseItemsListAdapter.
            ArrayList courseTocItems = (ArrayList) args.getSerializable("ITEM_LIST");
            CourseItemsListAdapter courseItemsListAdapter = new CourseItemsListAdapter(getActivity(), courseTocItems, mCourseItemsRecyclerView);
            mCourseItemsRecyclerView.setAdapter(courseItemsListAdapter);
            // Tapping an item does not toggle it on its own, and with accordion off several
            // branches can be open at the same time.
            mCourseItemsRecyclerView.setToggleItemOnClick(false);
            mCourseItemsRecyclerView.setAccordion(false);
            mCourseItemsRecyclerView.openTill(0);
        }
    }

}
