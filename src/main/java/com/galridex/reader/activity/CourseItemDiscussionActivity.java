/*
 * Hosts a DiscussionFragment for one course item. It passes on the item id, course id and sample
 * flag from its own extras and fixes the other arguments to an "All" feed from the course tab, not
 * downloaded, with no circle or discussion type.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;

/**
 * The discussions about one course item (extras ITEM_ID, ITEM_TITLE, COURSE_ID, IS_SAMPLE), opened
 * from an article or PDF player: the course discussion feed narrowed to that item.
 */
public class CourseItemDiscussionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_item_discussion);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("ITEM_TITLE"));
        // Adds the fragment only on first creation. After a recreation the fragment manager
        // restores the existing fragment, and adding another would stack a second feed.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("FEED_TYPE", "All");
            args.putBoolean("FROM_COURSE_TAB", true);
            args.putBoolean("IS_DOWNLOADED", false);
            args.putString("CIRCLE_ID", "");
            args.putString("DISCUSSION_TYPE", "");
            args.putString("COURSE_ID", getIntent().getStringExtra("COURSE_ID"));
            args.putString("ITEM_ID", getIntent().getStringExtra("ITEM_ID"));
            args.putBoolean("IS_SAMPLE", getIntent().getBooleanExtra("IS_SAMPLE", false));
            DiscussionFragment fragment = new DiscussionFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.discussion_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen directly with the slide animation instead of going through
            // onBackPressed.
            finish();
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
