/*
 * Shows a paged leaderboard for one assessment of a course, with the current user's own name,
 * rank, marks and picture taken from the launching intent. onCreate builds the adapter over
 * mDataList and starts the first load. Each load runs a LoadLeaderBoardTask, which fetches 12 rows
 * from the reports endpoint at offset skip, parses them on a worker thread and appends them on the
 * UI thread. mLoadMoreFlag picks a fresh load (offset 0, full-screen spinner) or a further page
 * (footer spinner). The static LeaderboardAdapter.isLoading flag is cleared when a load ends or
 * the activity is destroyed.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private LeaderboardAdapter mAdapter;
    /**
     * The same list object the adapter was given, so pages appended here show up after
     * updateEntries; it is only ever appended to, never cleared.
     */
    private ArrayList<LeaderBoardEntity> mDataList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private LoadLeaderBoardTask mLoadLeaderBoardTask;
    private String mAssessmentId;
    private String mCourseId;
    /**
     * True means the next load is a fresh load from offset 0. onCreate sets it and onPostExecute
     * clears it after any load, so every later call to loadLeaderBoardData fetches the next page.
     */
    private boolean mLoadMoreFlag = false;
    /**
     * Formats marks with exactly two decimals and no forced leading zero: 87.5 becomes "87.50" and
     * 0.5 becomes ".50".
     */
    DecimalFormat mNumberFormat = new DecimalFormat("#.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mProgressBar = findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = findViewById(R.id.discussion_footer_progress_bar);
        // This layout's empty-state message, icon and button are hidden up front; only the list
        // and the two progress bars are used.
        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        (findViewById(R.id.no_content_button)).setVisibility(View.GONE);
        mRecyclerView = findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        getSupportActionBar().setTitle("Leader Board");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent mIntent = getIntent();
        mCourseId = mIntent.getStringExtra("course_id");
        mAssessmentId = mIntent.getStringExtra("assessment_id");

        String mMarksExtra = mIntent.getStringExtra("marks");
        // The rank is put as the CharSequence of a TextView.
        CharSequence mRank = mIntent.getCharSequenceExtra("rank");
        String mRankExtra = mRank == null ? null : mRank.toString();
        String mNameExtra = mIntent.getStringExtra("name");
        String mUserProfilePictureExtra = mIntent.getStringExtra("profile_pic_url");

        // Besides the shared row list, the adapter receives the current user's own entry from the
        // extras, any of which may be null if the extra was not supplied.
        mAdapter = new LeaderboardAdapter(this, mDataList, mNameExtra, mRankExtra, mMarksExtra, mUserProfilePictureExtra);
        mRecyclerView.setAdapter(mAdapter);

        // mDataList is created empty with each instance, so this holds on every onCreate,
        // including after recreation, and a fresh load always starts.
        if (mDataList.size() == 0) {
            mLoadMoreFlag = true;
            loadLeaderBoardData();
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

    @Override
    protected void onDestroy() {
        if (mLoadLeaderBoardTask != null) {
            // Cancelling skips onPostExecute, so the static isLoading flag would otherwise stay
            // set for the adapter after this screen is gone.
            mLoadLeaderBoardTask.cancel(true);
            LeaderboardAdapter.isLoading = false;
        }
        super.onDestroy();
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


    /**
     * One page request. The state kept per task records whether it was a fresh load and holds the
     * parsed rows until they are handed to the UI thread.
     */
    private class LoadLeaderBoardTask extends AsyncTask<Void, Void, String> {
        private boolean mFreshLoad;
        private ArrayList<LeaderBoardEntity> mPage = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured here because onPostExecute resets mLoadMoreFlag before it checks whether to
            // roll back the offset.
            mFreshLoad = mLoadMoreFlag;
            if (mLoadMoreFlag) {
                // Runs on the UI thread before doInBackground reads skip, so the worker always
                // sees the offset chosen here.
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                // The offset is advanced before the request is sent and moved back if the page
                // fails, so a failed page is retried on the next load.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            /*
            * Query Parameters
            * limit = 12
            * skip
            * assessmentId
            * courseId
            * */

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<>();
            // The page size of 12 must match the step used to move skip in onPreExecute and
            // onPostExecute.
            queryParams.put("limit", String.valueOf(12));
            queryParams.put("skip", String.valueOf(skip));
            queryParams.put("assessmentId", mAssessmentId);
            queryParams.put("courseId", mCourseId);

            String mEndPoint = "assessments/" + mAssessmentId + "/org/reports";
            try {
                serviceResponse = ApiClient.doGetRequest(mEndPoint, queryParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the request threw, serviceResponse is still the placeholder built above, and its
            // status code decides the branch.
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray mJsonArray = jsonObject.getJSONArray("data");
                    for (byte i = 0; i < mJsonArray.length(); i++) {
                        LeaderBoardEntity leaderBoardEntity = new LeaderBoardEntity();
                        JSONObject mObject = mJsonArray.getJSONObject(i);
                        leaderBoardEntity.setName(mObject.getString("fname"));
                        // For example, marksObtained 72 is stored as "72.00".
                        leaderBoardEntity.setMarksObtainer(mNumberFormat.format(mObject.getDouble("marksObtained")));
                        leaderBoardEntity.setRank(mObject.getInt("rank"));
                        leaderBoardEntity.setProfileImageUrl("https://app.example/readerapi/profile/" + mObject.getString("userId") + "/thumb");
                        // Rows are collected for this page on the worker thread and added to the
                        // list the adapter holds in onPostExecute, before updateEntries.
                        mPage.add(leaderBoardEntity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A JSONException stops parsing but still reports "true", so rows parsed before it
                // are appended, and the offset is not rolled back.
                return "true";
            } else
                return "false";
        }

        @Override
        protected void onPostExecute(String bool) {
            super.onPostExecute(bool);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            // Both spinners and the shared loading flag are reset whatever the result, so another
            // page can be requested.
            LeaderboardAdapter.isLoading = false;

            if (bool.equalsIgnoreCase("true")) {
                mDataList.addAll(mPage);
                mAdapter.updateEntries();
            } else {
                // Only a further page is rolled back. For example, a second page sent with skip 12
                // that fails puts skip back to 0; a failed fresh load leaves it at 0.
                if (!mFreshLoad)
                    skip = skip - 12;
                Toast.makeText(LeaderBoardActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cancels any running page load before starting a new one. The cancelled task's rows are
     * never added to the list, since onPostExecute is skipped for it.
     */
    public void loadLeaderBoardData() {
        if (mLoadLeaderBoardTask != null)
            mLoadLeaderBoardTask.cancel(true);
        mLoadLeaderBoardTask = new LoadLeaderBoardTask();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mLoadLeaderBoardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Offset of the most recently requested page: 0 for a fresh load, then 12, 24 and so on for
     * each further page.
     */
    private int skip = 0;

    /**
     * Exposes the current page offset to outside callers.
     */
    public int getSkip() {
        return skip;
    }
}
