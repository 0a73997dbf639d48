/*
 * Lists the reviews of one course, whose id comes from the "course_id" intent extra, in a vertical
 * RecyclerView. loadReviews starts a LoadReviewsTask, whose onPreExecute picks the page offset and
 * which spinner to show. Its doInBackground calls the reviews endpoint in pages of 12; its
 * onPostExecute adds the page to the shared mReviewsList through processReviews and tells the
 * adapter to refresh, or shows an error toast. mLoadMoreFlag and skip are state shared between the activity
 * and the task, and they choose between a first load and a next page.
 */
package com.galridex.reader.activity;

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
import com.galridex.reader.adapters.ReviewAdapter;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which shows reviews for a particular course
 */
public class ReviewDetailActivity extends AppCompatActivity {

    private RecyclerView mReviewsRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private String mCourseId;
    private Toolbar mToolbar;
    private ReviewAdapter mReviewsAdapter;
    /**
     * The same list instance is handed to ReviewAdapter, so the adapter reads whatever
     * processReviews last put here.
     */
    private ArrayList<ReviewsEntity> mReviewsList;
    /**
     * Holds the task in flight so that a new load can cancel it first.
     */
    private LoadReviewsTask mLoadReviewsTask;
    /**
     * True means load from offset 0 with the full-screen spinner; false means step one page
     * forward with the footer spinner.
     */
    private boolean mLoadMoreFlag;
    /**
     * Offset sent as the "skip" query parameter; it moves in steps of 12 to match the "limit"
     * value.
     */
    private int skip;


    public ReviewDetailActivity() {
        mReviewsList = new ArrayList<>();
        mLoadMoreFlag = false;
        skip = 0;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mProgressBar = findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = findViewById(R.id.discussion_footer_progress_bar);
        // The shared layout's empty-state views are hidden here because this screen never shows
        // them.
        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);

        mReviewsRecyclerView = findViewById(R.id.discussion_vertical_list);
        mReviewsRecyclerView.setVisibility(View.VISIBLE);
        mReviewsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        getSupportActionBar().setTitle(getString(R.string.reviews));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mCourseId = getIntent().getStringExtra("course_id");
        // The adapter is built on mReviewsList before any data arrives, and it is later filled in
        // place.
        mReviewsAdapter = new ReviewAdapter(this, mReviewsList, mCourseId);
        mReviewsRecyclerView.setAdapter(mReviewsAdapter);
        // The list is always empty on a fresh instance, so the first load always runs as a reset
        // load from offset 0.
        if (mReviewsList.size() == 0) {
            mLoadMoreFlag = true;
            loadReviews();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }


    /**
     * Cancels any running load so that only one task changes skip and the list at a time; a
     * cancelled AsyncTask does not run onPostExecute.
     */
    public void loadReviews() {
        if (mLoadReviewsTask != null)
            mLoadReviewsTask.cancel(true);
        mLoadReviewsTask = new LoadReviewsTask();
        mLoadReviewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }


    /**
     * Exposes the current page offset to callers.
     */
    public int getSkip() {
        return skip;
    }


    /**
     * Appends a page to the list; the first load (offset 0) starts it afresh.
     */
    private void processReviews(JSONObject response) throws JSONException {
        if (mLoadMoreFlag)
            mReviewsList.clear();
        // Parses timestamps with milliseconds and a literal Z as UTC; the same formatter is passed
        // to every parseCourseReviews call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The current user's own review, when present, goes first with the flag set to true, ahead
        // of the "data" entries of the first page.
        if (mLoadMoreFlag && response.has("userReview")) {
            ReviewsEntity userReview = Utility.parseCourseReviews(response.getJSONObject("userReview"), sdf, true);
            mReviewsList.add(userReview);
        }

        // getJSONArray throws JSONException if "data" is missing, and that is caught in
        // onPostExecute.
        JSONArray jsonArray = response.getJSONArray("data");
        for (byte i = 0; i < jsonArray.length(); i++) {
            ReviewsEntity obj = Utility.parseCourseReviews(jsonArray.getJSONObject(i), sdf, false);
            mReviewsList.add(obj);
        }
    }


    private class LoadReviewsTask extends AsyncTask<Void, Void, String> {

        private int mTaskSkip;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Example: the first load sends offset 0, which becomes skip once it succeeds;
            // onPostExecute then clears the flag, so the next two loads send skip 12 and then 24.
            if (mLoadMoreFlag) {
                mTaskSkip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                mTaskSkip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // If the request throws IOException, this initial response with
            // Utility.NULL_STATUS_CODE is the one that gets checked.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("limit", "12");
            queryParams.put("skip", String.valueOf(mTaskSkip));
            String apiUrl = "/courses/" + mCourseId + "/description/reviews/get";

            try {
                serviceResponse = ApiClient.doGetRequest(apiUrl, queryParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The body of a 200 response is parsed on the main thread, where the adapter's list
            // changes; null means the request failed.
            return serviceResponse.getStatusCode() == 200 ? serviceResponse.getResponse() : null;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // The adapter's static loading flag is cleared whether the load succeeded or failed.
            ReviewAdapter.isLoading = false;
            // A 200 response whose body fails to parse still reports success, so the adapter
            // refreshes with whatever was parsed before the error.
            if (s != null) {
                skip = mTaskSkip;
                try {
                    processReviews(new JSONObject(s));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mReviewsAdapter.updateEntries();
            } else
                Toast.makeText(ReviewDetailActivity.this, ReviewDetailActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            // Clearing the flag makes every later loadReviews call a next-page load.
            mLoadMoreFlag = false;
        }
    }

}
