/*
 * Hosts a tabbed ViewPager of annotation pages, which AnnotationPagerAdapter builds for the book
 * id in the launching intent. While the screen is open, it collects the ids of deleted annotations
 * and bookmarks. Deletions arrive through the public onAnnotationDeleted and onBookmarkDeleted,
 * which append to comma-separated strings. On back or Up, each non-empty string goes to the caller
 * with result code 1, under "DELETED_ANNOTATION_LIST" and "DELETED_BOOKMARK_LIST". A Firebase
 * start event is logged on create, and Countly follows start and stop when enabled.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AnnotationPagerAdapter;
import com.galridex.reader.utility.Utility;

import ly.count.android.sdk.Countly;

public class AnnotationsActivity2 extends AppCompatActivity {

    public static final String ANNOTATION_TYPE_BOOKMARK = "Bookmarks";
    public static final String ANNOTATION_TYPE_HIGHLIGHT = "Highlights";


    private AnnotationPagerAdapter mPagerAdapter;
    private String mTitle = "";
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Holds comma-joined ids and stays null until the first deletion is reported.
     */
    private String mDeletedAnnotationIds;
    private String mDeletedBookmarksIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_annotations2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        mTitle = i.getStringExtra("ITEM_TITLE");
        // This may be null when the extra is absent; it is passed to the pager adapter as is.
        String bookId = i.getStringExtra("BOOK_ID_EXIST");
        // The action bar is checked for null before use, so a missing toolbar only skips the title
        // and Up setup.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mViewPager = findViewById(R.id.annotation_view_pager);

        mPagerAdapter = new AnnotationPagerAdapter(getSupportFragmentManager(), bookId);

        mTabLayout = findViewById(R.id.tabs);

        mViewPager.setAdapter(mPagerAdapter);
        // Builds one tab per adapter page, so it runs after the adapter is attached.
        mTabLayout.setupWithViewPager(mViewPager);
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annotation Activity2");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);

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
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // An extra is added only when something was deleted, so an absent extra means nothing was
        // removed of that kind.
        if (mDeletedAnnotationIds != null && !mDeletedAnnotationIds.isEmpty() && mDeletedAnnotationIds.length() > 0) {
            resultIntent.putExtra("DELETED_ANNOTATION_LIST", mDeletedAnnotationIds);
        }
        if (mDeletedBookmarksIds != null && !mDeletedBookmarksIds.isEmpty() && mDeletedBookmarksIds.length() > 0) {
            resultIntent.putExtra("DELETED_BOOKMARK_LIST", mDeletedBookmarksIds);
        }
        // Result code 1 is sent even when neither extra was added.
        setResult(1, resultIntent);
        finish();
        super.onBackPressed();
    }

    public void onAnnotationDeleted(String annotationId) {
        // The ids build up as in this example: null becomes "a1", then a second call makes
        // "a1,a2". Ids are not checked for duplicates, so a repeated id is appended again.
        if(mDeletedAnnotationIds != null && !mDeletedAnnotationIds.isEmpty()) {
            mDeletedAnnotationIds += ",";
            mDeletedAnnotationIds += annotationId;
        }
        else {
            mDeletedAnnotationIds = annotationId;
        }

    }

    public void onBookmarkDeleted(String bookMarkId) {
        // Same joining rule as for annotations, kept in a separate string so the two kinds stay
        // apart.
        if(mDeletedBookmarksIds != null && !mDeletedBookmarksIds.isEmpty()) {
            mDeletedBookmarksIds += ",";
            mDeletedBookmarksIds += bookMarkId;
        }
        else {
            mDeletedBookmarksIds = bookMarkId;
        }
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
