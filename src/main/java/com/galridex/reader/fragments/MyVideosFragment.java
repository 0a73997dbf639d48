/*
 * Shows videos handed in through fragment arguments in a grid and opens a tapped one in one of two
 * screens. A URL containing "youtube.com" goes to a web view; any other goes to a player, with
 * session details added as query parameters. The host activity is kept from onAttach and used for
 * the adapter and both intents. Arguments are kept in onCreateView and read later in
 * onActivityCreated.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class MyVideosFragment extends Fragment implements VideoListAdapter.OnItemClickListener {

    private RecyclerView bsVideosGridView;
    private Activity mActivity;
    private VideoListAdapter mAdapter;
    private Bundle args;
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private String mQueryData = "";
    private String mLevel = "";
    private String mType = "";
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and fields such as mItemsList, across activity recreation; the view
        // is still rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_videos_grid_layout, container, false);

        bsVideosGridView = (RecyclerView) view.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.video_progress_bar);
        // Hidden from the start; nothing in this class shows it again.
        mProgressBar.setVisibility(View.GONE);
        // The column count comes from an integer resource, so it can vary by configuration
        // qualifiers such as screen width.
        bsVideosGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));

        args = getArguments();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an ITEM_LIST key no adapter is set and the grid stays empty; the other keys are
        // then not read either.
        if (args != null && args.containsKey("ITEM_LIST")) {
            mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
            mType = args.getString("ITEM_TYPE");
            mQueryData = args.getString("OUERY_DATA");
            mLevel = args.getString("ITEM_LEVEL");

            mAdapter = new VideoListAdapter(mActivity, mItemsList, this);
            bsVideosGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(BookEntity mActivityShownItem) {
        // Expects a non-null video URL; any URL containing "youtube.com" anywhere goes to the web
        // view screen with the item's id, title and type.
        if (mActivityShownItem.getVideoUrl().contains("youtube.com")) {
            Intent intent = new Intent(mActivity, SecondaryWebViewActivity.class);
            intent.putExtra("url_extra", mActivityShownItem.getVideoUrl());
            intent.putExtra("video_id", mActivityShownItem.getBookId());
            intent.putExtra("video_title", mActivityShownItem.getTitle());
            intent.putExtra("video_type", mActivityShownItem.getBookType());
            startActivity(intent);
        } else {
            ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
            startActivity(new Intent(mActivity, VideoPlayerActivity2.class)
                    .setData(Uri.parse(mActivityShownItem.getVideoUrl()
                            + (mActivityShownItem.getVideoUrl().contains("?") ? "&" : "?") + "authToken="
                            + applicationLevel.getSessionId() + "&userId="
                            + applicationLevel.getUserId_2() + "&orgId="
                            + applicationLevel.getOrgId() + "&mobile=mobile"))
                    .putExtra("ITEM_ID", mActivityShownItem.getBookId())
                    .putExtra("ITEM_TITLE", mActivityShownItem.getTitle())
                    .putExtra("ITEM_TYPE", mActivityShownItem.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW"));

        }
    }
}
