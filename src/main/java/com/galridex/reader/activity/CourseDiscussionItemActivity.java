/*
 * Shows one discussion-type course item, either "start a discussion" or "reply to a discussion",
 * with its instructions, an action button and previous/next links. The item, course id and
 * position come in through the launching Intent; the button and both links either open
 * PostDetailActivity or send a local "OPEN_COURSE_ITEM" broadcast and then finish, so the receiver
 * of that broadcast decides what opens next. Creating the screen also starts a background GET for
 * the item through ApiClient. Leaving by Back or Up sets CourseTocActivity.sRefreshItemFlag first.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;

import ly.count.android.sdk.Countly;

public class CourseDiscussionItemActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView mNextItemView;
    private TextView mPrevItemView;
    private SessionUtility mPrefs;
    private Button mDiscussionActionButton;
    private TextView mDiscussionMessageTextView;
    /**
     * Item types are compared with equalsIgnoreCase, and any type other than this one is handled
     * as a reply-to-discussion item.
     */
    public static final String ITEM_TYPE_START_DISCUSSION = "startdiscussion";
    private CourseTocEntity mItem;
    private String mCourseId = "";
    /**
     * Expected to be "first", "last" or another value; "first" hides the previous link, "last"
     * hides the next link, and anything else shows both. The INDEX extra must be present, because
     * equals is called on it directly.
     */
    private String mItemIndexInToc = "";
    /**
     * Starts as the item's post instruction HTML and is replaced by built-in text when that is
     * null or empty, for an item that is not completed.
     */
    String htmlText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_discussion_item);

        mNextItemView = findViewById(R.id.next_item_label);
        mPrevItemView = findViewById(R.id.prev_item_label);
        final View navDivider = findViewById(R.id.view_seperator);
        mDiscussionMessageTextView = findViewById(R.id.discussion_message);
        mDiscussionActionButton = findViewById(R.id.discussion_action_button);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Intent i = getIntent();
        mPrefs = SessionUtility.getInstance(this);
        // The "ITEM" extra is required, since every branch and listener below reads mItem.
        mItem = (CourseTocEntity) i.getSerializableExtra("ITEM");
        htmlText = mItem.getPostInstruction();
        mCourseId = i.getStringExtra("COURSE_ID");
        mItemIndexInToc = i.getStringExtra("INDEX");

        getSupportActionBar().setTitle(mItem.getTitle());

        // nav divider visibility
        if (mItemIndexInToc.equals("first")) {
            // The divider sits between the two links, so it is hidden whenever one of them is
            // hidden.
            mPrevItemView.setVisibility(View.GONE);
            navDivider.setVisibility(View.GONE);
        } else if (mItemIndexInToc.equals("last")) {
            mNextItemView.setVisibility(View.GONE);
            navDivider.setVisibility(View.GONE);
        }

        // A completed item shows no instruction text, and its button leads to the user's existing
        // post or comment instead.
        if (mItem.isCompleted()) {
            if (mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
                mDiscussionMessageTextView.setText("");
                mDiscussionActionButton.setText(getString(R.string.see_your_post));
            } else {
                mDiscussionMessageTextView.setText("");
                mDiscussionActionButton.setText(getString(R.string.see_your_comment));
            }
        } else {
            if (mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {

                // With no instruction from the server, a start-discussion item falls back to this
                // hard-coded sample HTML.
                if(htmlText == null || htmlText.isEmpty()) {
                    htmlText = "<p>This activity requires you to start a discussion. The discussion must be related to course and can be in the form of a query, suggestion or general sharing of idea.</p></br>" +
                            "<p>Here’s a sample to help you understand.</p><ol><li>a. Title: Welcome - Why are you here?</li>" +
                            "<li>b. Description: As we start this course together, take a minute or two to answer the following questions:</li>" +
                            "<ul class=\"unstyled\"><li>Why are you taking this course? What do you hope to get from this course?</li>" +
                            "<li>Do you expect to have any specific changes in your classroom?</li></ul>" +
                            "<li>c. Tag: Week 1 Activity</li></ol>";
                }
                // Html.fromHtml turns the tags into styled text for the TextView.
                mDiscussionMessageTextView.setText(Html.fromHtml(htmlText));
                mDiscussionActionButton.setText(getString(R.string.start_a_discussion));
            } else {
                if(htmlText == null || htmlText.isEmpty()) {
                    // Reply items fall back to a string resource rather than inline HTML.
                    htmlText = getString(R.string.reply_to_discussion_alert);
                }
                mDiscussionMessageTextView.setText(Html.fromHtml(htmlText));
                mDiscussionActionButton.setText(getString(R.string.reply_to_a_discussion));
            }
        }

        mDiscussionActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post id, item type and comment id let PostDetailActivity show the user's own
                // post or comment.
                if (mItem.isCompleted()) {
                    Intent detailActivityIntent = new Intent(CourseDiscussionItemActivity.this,
                            PostDetailActivity.class);
                    detailActivityIntent.putExtra("post_id",
                            mItem.getPostId());
                    detailActivityIntent.putExtra("item_type",
                            mItem.getType());
                    detailActivityIntent.putExtra("comment_id",
                            mItem.getCommentId());
                    startActivity(detailActivityIntent);
                } else {
                    if (mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
                        // The activity finishes right after the broadcast, so the item opened by
                        // the receiver takes its place instead of stacking on top of it.
                        openCourseItem(mItem.getId(), "startdiscussion", false);
                        finish();
                    } else {
                        openCourseItem(mItem.getId(), "replydiscussion", false);
                        finish();
                    }
                }
            }
        });

        mNextItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving forward is allowed only once the item is completed, and it is the only
                // call that passes true for enableNextItem. Otherwise a toast states the required
                // action and the screen stays open.
                if (mItem.isCompleted()) {
                    openCourseItem(mItem.getId(), "next", true);
                    finish();
                } else {
                    String alert = "";
                    if (mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
                        alert = getString(R.string.start_discussion_msg);
                    } else {
                        alert = getString(R.string.reply_discussion_msg);
                    }
                    Toast.makeText(CourseDiscussionItemActivity.this, alert,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        mPrevItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to the previous item is allowed whether or not this item is
                // completed.
                openCourseItem(mItem.getId(), "prev", false);
                finish();
            }
        });

        // Runs on every onCreate, including re-creation after a configuration change.
        updateCourseStatusInBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session tracking is started here and stopped in onStop, only when
        // Utility.isCountly allows it.
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    /**
     * LocalBroadcastManager delivers the Intent only to receivers in this app's process that are
     * registered for "OPEN_COURSE_ITEM". The current item id, the action ("next", "prev",
     * "startdiscussion" or "replydiscussion") and the next-item flag travel as extras.
     */
    private void openCourseItem(String itemId, String action, boolean enableNextItem) {
        // call local broadcast receiver to open the TOC item
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow goes through onBackPressed, so it also sets the refresh flag.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set only on Back or Up; the paths that finish after a broadcast leave it
        // unchanged.
        CourseTocActivity.sRefreshItemFlag = true;
        super.onBackPressed();
    }

    /**
     * Builds the path from the course id, the item kind and the item id. For example, course "c1"
     * and start-discussion item "42" give "/courses/c1/startdiscussion/42/get". The header map is
     * empty and the response is discarded. IllegalStateException and IOException are only printed,
     * so a failed request leaves the screen unchanged.
     */
    private void updateCourseStatusInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> headerParams = new HashMap<String, String>();
                try {
                    if (mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
                        ApiClient.doGetRequest("/courses/" + mCourseId + "/" + "startdiscussion" + "/" + mItem.getId() + "/" + "get", headerParams);
                    } else {
                        ApiClient.doGetRequest("/courses/" + mCourseId + "/" + "replydiscussion" + "/" + mItem.getId() + "/" + "get", headerParams);
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);

    }
}
