package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.request.RequestOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a new discussion post: in a course (IS_FROM_COURSE with COURSE_ID, ITEM_ID) or, outside
 * one, in a group the user picks from groups_data. On success the feeds are marked for reload.
 */
public class StartDiscussionActivity extends AppCompatActivity {

    private EditText mText;
    private Spinner mGroups;
    private Button mPostButton;
    private ProgressBar mProgressBar;
    private boolean isFromCourse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_discussion);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.start_a_discussion));
        isFromCourse = getIntent().getBooleanExtra("IS_FROM_COURSE", false);
        mText = (EditText) findViewById(R.id.discussion_post_text);
        mGroups = (Spinner) findViewById(R.id.discussion_group_spinner);
        mPostButton = (Button) findViewById(R.id.discussion_post_button);
        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        GlideApp.with(this).load(getIntent().getStringExtra("profile_url")).apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar).into((ImageView) findViewById(R.id.discussion_profile_pic));
        ArrayList<GroupEntity> groups = (ArrayList<GroupEntity>) getIntent().getSerializableExtra("groups_data");
        if (isFromCourse || groups == null) {
            mGroups.setVisibility(View.GONE);
        } else {
            mGroups.setAdapter(new ArrayAdapter<GroupEntity>(this, android.R.layout.simple_spinner_dropdown_item, groups));
        }
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mText.getText().toString().trim();
                if (text.isEmpty()) {
                    mText.setError(getString(R.string.discussion_post_hint));
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("text", text);
                if (isFromCourse) {
                    params.put("courseId", getIntent().getStringExtra("COURSE_ID"));
                    params.put("courseItemId", getIntent().getStringExtra("ITEM_ID"));
                    params.put("circleId", getIntent().getStringExtra("CIRCLE_ID"));
                } else if (mGroups.getSelectedItem() != null) {
                    params.put("groupId", ((GroupEntity) mGroups.getSelectedItem()).getId());
                }
                new PostDiscussionTask(params).execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PostDiscussionTask extends AsyncTask<Void, Void, String> {
        private final Map<String, String> mParams;

        PostDiscussionTask(Map<String, String> params) {
            mParams = params;
        }

        @Override
        protected void onPreExecute() {
            mPostButton.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(StartDiscussionActivity.this)) {
                return "no_internet";
            }
            try {
                ServiceResponse response = ApiClient.doPostRequest("discussions/post", mParams);
                if (response.getResponse().equals("Auth token do not match")) {
                    return response.getResponse();
                }
                return response.getStatusCode() == 200 ? "true" : "false";
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mPostButton.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;
                if (isFromCourse) {
                    CourseTocActivity.sRefreshItemAfterDiscussion = true;
                }
                Toast.makeText(StartDiscussionActivity.this, getString(R.string.discussion_posted), Toast.LENGTH_SHORT).show();
                finish();
            } else if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(StartDiscussionActivity.this);
                finish();
            } else {
                Toast.makeText(StartDiscussionActivity.this, getString(result.equals("no_internet")
                        ? R.string.no_internet_connection : R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
