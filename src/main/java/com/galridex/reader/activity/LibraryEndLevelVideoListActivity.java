/*
 * Shows a grid of video items handed over in the launching intent and opens the one the user taps.
 * Items whose URL mentions youtube.com go to a web view screen. Others go to a video player
 * screen, with the session token, user id and org id appended to the URL as query parameters. The
 * item list is held in a public static field, so every instance writes the same slot, and the list
 * from the most recent onCreate replaces the previous one.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

import ly.count.android.sdk.Countly;

public class LibraryEndLevelVideoListActivity extends AppCompatActivity implements VideoListAdapter.OnItemClickListener {

    private Toolbar mToolbar;
    private RecyclerView bsVideosGridView;
    private VideoListAdapter mAdapter;
    /**
     * Static, so it is shared by all instances and replaced each time onCreate reads the
     * "ITEM_LIST" extra.
     */
    public static ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
    public ProgressBar mProgressBar;
    private String mQueryData = "";
    public String mType = "";
    private int mLevel;
    private String mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library_end_level_video_list);
        bsVideosGridView = (RecyclerView) findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);

        mProgressBar.setVisibility(View.GONE);

        // The column count comes from an integer resource, so it can differ between resource
        // configurations such as screen sizes.
        bsVideosGridView.setLayoutManager(new GridLayoutManager(this,
                getResources().getInteger(R.integer.video_columns_count_extra)));

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Intent intent = getIntent();
        // The unchecked cast assumes the sender put a serialized ArrayList of BookEntity under
        // this key; a missing extra yields null.
        mItemsList = (ArrayList<BookEntity>) intent.getSerializableExtra("ITEM_LIST");
        mType = intent.getStringExtra("ITEM_TYPE");
        mQueryData = intent.getStringExtra("OUERY_DATA");
        // The level defaults to 1 when the extra is absent.
        mLevel = intent.getIntExtra("ITEM_LEVEL", 1);
        mTitle = intent.getStringExtra("ITEMS_TITLE");
        // The title comes from "ITEMS_TITLE"; if that extra is absent, null is passed to setTitle.
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // This activity is both the context and the click listener, so taps on grid items arrive
        // in onItemClick.
        mAdapter = new VideoListAdapter(this, mItemsList, this);
        bsVideosGridView.setAdapter(mAdapter);

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(BookEntity item) {

        // This is a plain substring test on the full URL, so youtube.com anywhere in it, including
        // in a query string, selects the web view path.
        if (item.getVideoUrl().contains("youtube.com")) {

            Intent mIntent = new Intent(this, SecondaryWebViewActivity.class);
            mIntent.putExtra("url_extra", item.getVideoUrl());
            mIntent.putExtra("video_id", item.getBookId());
            mIntent.putExtra("video_title", item.getTitle());
            // The video id, title and type go to the web view screen under its own keys, which
            // differ from the player's keys below.
            mIntent.putExtra("video_type", item.getBookType());

            startActivity(mIntent);

        } else {

            // ApplicationLevel supplies the session id, user id and org id for the player URL.
            ApplicationLevel sApp = ApplicationLevel.getInstance();

            // The session token, user id and org id are appended as query parameters, after "&"
            // when the video URL has a query string of its own.
            Intent videoPlayerIntent = new Intent(this, VideoPlayerActivity2.class).setData(
                    Uri.parse(
                            item.getVideoUrl() + (item.getVideoUrl().contains("?") ? "&" : "?") + "authToken=" + sApp.getSessionId() + "&userId=" + sApp.getUserId_2() + "&orgId=" + sApp.getOrgId())
            )
                    .putExtra("ITEM_ID", item.getBookId())
                    .putExtra("ITEM_TITLE", item.getTitle())
                    .putExtra("ITEM_TYPE", item.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");

            startActivity(videoPlayerIntent);
        }
    }
}
