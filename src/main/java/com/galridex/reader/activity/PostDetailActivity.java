package com.galridex.reader.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.ReportAbuseBottomSheet;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One discussion post with its comments (extras post_id, item_type, comment_id). The user can
 * reply, like the post and report it. When comment_id is set, that comment is marked and scrolled
 * to. Opened from a course item's discussion tab (course_item_id), a comment completes that item.
 * Course discussion items ("See your comment") and notifications open this screen.
 */
public class PostDetailActivity extends AppCompatActivity implements ReportAbuseBottomSheet.ReportErrorListener {

    private String mPostId;
    private String mCommentId;
    private String mCourseItemId;
    private ProgressBar mProgressBar;
    private TextView mAuthor, mDate, mText, mStats;
    private LinearLayout mComments;
    private EditText mCommentText;
    private Button mCommentButton;
    private ReportAbuseBottomSheet mReportSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.discussion_post_title));
        mPostId = getIntent().getStringExtra("post_id");
        mCommentId = getIntent().getStringExtra("comment_id");
        mCourseItemId = getIntent().getStringExtra("course_item_id");
        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        mAuthor = (TextView) findViewById(R.id.discussion_author);
        mDate = (TextView) findViewById(R.id.discussion_date);
        mText = (TextView) findViewById(R.id.discussion_text);
        mStats = (TextView) findViewById(R.id.discussion_stats);
        mComments = (LinearLayout) findViewById(R.id.post_comments);
        mCommentText = (EditText) findViewById(R.id.post_comment_text);
        mCommentButton = (Button) findViewById(R.id.post_comment_button);
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mCommentText.getText().toString().trim();
                if (!text.isEmpty()) {
                    mCommentButton.setEnabled(false);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("text", text);
                    if (mCourseItemId != null) {
                        params.put("courseItemId", mCourseItemId);
                    }
                    new PostTask("POST", "discussions/" + mPostId + "/comment", params).execute();
                }
            }
        });
        findViewById(R.id.post_like_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PostTask("POST", "discussions/" + mPostId + "/like", new HashMap<String, String>()).execute();
            }
        });
        findViewById(R.id.post_report_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReportSheet = new ReportAbuseBottomSheet();
                mReportSheet.setListener(PostDetailActivity.this);
                mReportSheet.show(getSupportFragmentManager(), "report");
            }
        });
        new PostTask("GET", "discussions/" + mPostId + "/get", new HashMap<String, String>()).execute();
    }

    @Override
    public void reportError(String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("description", value);
        new PostTask("POST", "discussions/" + mPostId + "/report", params).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPost(JSONObject post) throws JSONException {
        mAuthor.setText(post.optString("userName"));
        mDate.setText(Utility.stringToGalridexDate(post.getJSONObject("createdDate").getString("$date")));
        mText.setText(post.optString("text"));
        JSONArray likes = post.optJSONArray("likes");
        JSONArray comments = post.optJSONArray("comments");
        int commentCount = comments == null ? 0 : comments.length();
        mStats.setText(getString(R.string.discussion_stats, likes == null ? 0 : likes.length(), commentCount));
        mComments.removeAllViews();
        View marked = null;
        for (int i = 0; i < commentCount; i++) {
            JSONObject comment = comments.getJSONObject(i);
            TextView row = new TextView(this);
            row.setPadding(0, 16, 0, 16);
            row.setText(comment.optString("userName") + " · "
                    + Utility.stringToGalridexDate(comment.getJSONObject("createdDate").getString("$date")) + "\n" + comment.optString("text"));
            if (comment.optString("_id").equals(mCommentId)) {
                row.setBackgroundColor(Color.parseColor("#FFF59D"));
                marked = row;
            }
            mComments.addView(row);
        }
        if (marked != null) {
            final View target = marked;
            final ScrollView scroll = (ScrollView) findViewById(R.id.post_scroll);
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.smoothScrollTo(0, mComments.getTop() + target.getTop());
                }
            });
        }
    }

    /** One request about the post; every answer carries the post as it now is ({data: post}). */
    private class PostTask extends AsyncTask<Void, Void, ServiceResponse> {
        private final String mMethod;
        private final String mPath;
        private final Map<String, String> mParams;

        PostTask(String method, String path, Map<String, String> params) {
            mMethod = method;
            mPath = path;
            mParams = params;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(PostDetailActivity.this)) {
                return null;
            }
            try {
                return mMethod.equals("GET") ? ApiClient.doGetRequest(mPath, mParams, true) : ApiClient.doPostRequest(mPath, mParams);
            } catch (IOException e) {
                e.printStackTrace();
                return new ServiceResponse("", Utility.NULL_STATUS_CODE);
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            mProgressBar.setVisibility(View.GONE);
            mCommentButton.setEnabled(true);
            if (response == null) {
                if (mPath.endsWith("/report")) {
                    mReportSheet.enableButton();
                }
                Toast.makeText(PostDetailActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            if (response.getResponse().equals("Auth token do not match")) {
                Utility.startLoginActivity(PostDetailActivity.this);
                finish();
                return;
            }
            try {
                if (response.getStatusCode() != 200) {
                    throw new JSONException("status " + response.getStatusCode());
                }
                showPost(new JSONObject(response.getResponse()).getJSONObject("data"));
                if (mPath.endsWith("/comment")) {
                    mCommentText.setText("");
                    DiscussionFragment.mRefreshFeed = true;
                    DiscussionFragment.mRefreshMyFeed = true;
                    if (mCourseItemId != null) {
                        CourseTocActivity.sRefreshItemAfterDiscussion = true;
                    }
                } else if (mPath.endsWith("/report")) {
                    mReportSheet.dismiss();
                    Toast.makeText(PostDetailActivity.this, getString(R.string.error_reported_msg), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mPath.endsWith("/report")) {
                    mReportSheet.enableButton();
                }
                Toast.makeText(PostDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
