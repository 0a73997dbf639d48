/*
 * Shows the bookmark list passed in by the launching intent in a RecyclerView through
 * AnnotationAdapter, and hands a result back to the caller. The adapter calls back through the
 * OnItemClickListener methods to report taps, deletions and checks for an empty list. A tap
 * returns the entry's section id as "GO_TO_PAGE". Back or Up returns the list under
 * "REFRESH_BOOKMARK_LIST", but only after a deletion was reported. Countly session tracking
 * follows the activity's start and stop when Utility.isCountly allows it.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AnnotationAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

import ly.count.android.sdk.Countly;

public class AnnotationsActivity extends AppCompatActivity implements AnnotationAdapter.OnItemClickListener {

    /**
     * The same list object given to the adapter is the one returned on back, so it is what the
     * caller receives.
     */
    private ArrayList<BookmarkEntity> mBookMarks;
    private RecyclerView mRecyclerView;
    private AnnotationAdapter mAdapter;
    private TextView mNoDataTextView;
    /**
     * Set by onBookmarkDeleted and cleared in onBackPressed; it decides whether the list goes back
     * with the result.
     */
    private boolean sRefreshBookMarkFlag = false;
    private String mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mNoDataTextView = findViewById(R.id.no_data_message);
        Intent i = getIntent();
        mTitle = i.getStringExtra("ITEM_TITLE");
        // The cast is unchecked. If the extra is missing, this is null and
        // setNoDataMessageVisibility shows the no-data message.
        mBookMarks = (ArrayList<BookmarkEntity>) i.getSerializableExtra("BOOKMARKS_LIST");
        // The action bar used here comes from the toolbar installed just above.
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mRecyclerView = findViewById(R.id.store_items_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new AnnotationAdapter(this, mBookMarks, this);
        mRecyclerView.setAdapter(mAdapter);
        setNoDataMessageVisibility();
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annotation Activity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);

    }

    /**
     * The message shows when the list is null or has no entries, and hides otherwise.
     */
    public void setNoDataMessageVisibility() {
        if (mBookMarks != null && mBookMarks.size() > 0) {
            mNoDataTextView.setVisibility(View.GONE);
        } else {
            mNoDataTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(BookmarkEntity bookmarkEntity) {
        Intent intent = new Intent();
        intent.putExtra("GO_TO_PAGE", bookmarkEntity.getSectionId());
        // Segments are attached only when non-null and non-empty, so the receiver sees either no
        // extra or real data.
        if(bookmarkEntity.getSegments() != null&&!bookmarkEntity.getSegments().isEmpty()) intent.putExtra("SEGMENTS", bookmarkEntity.getSegments());
        // Result code 1 is used on this path and on back, so the caller tells them apart by which
        // extras are present.
        setResult(1, intent);
        finish();
    }

    @Override
    public void checkEmptyDataList() {
        setNoDataMessageVisibility();
    }

    @Override
    public void onBookmarkDeleted(String chapterId) {
        sRefreshBookMarkFlag = true;
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        if(sRefreshBookMarkFlag) {
            // The flag is reset so a later back press sends no list unless another deletion is
            // reported.
            sRefreshBookMarkFlag = false;
            resultIntent.putExtra("REFRESH_BOOKMARK_LIST", mBookMarks);
        }
        setResult(1, resultIntent);
        finish();
        super.onBackPressed();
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
}
