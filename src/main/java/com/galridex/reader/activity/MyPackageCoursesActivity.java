/*
 * Lists the courses of one package by fetching the user's library courses filtered by PACKAGE_ID,
 * building a BookEntity for each and showing them in a grid through MyCourseListAdapter.
 * LoadPackageCoursesTask fills mItemsList in the background and returns a status word.
 * onPostExecute turns that word into the list, an error toast, an empty or offline placeholder, or
 * a return to login. A tap runs onItemClick, which checks platform availability, expiry and
 * connectivity in turn before it opens the course contents or points to the store. The adapter's
 * receivers are registered only between onStart and onStop.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The member courses of a package the user owns (PACKAGE_ID, PACKAGE_TITLE), from the same library
 * list as My Courses narrowed to the package. My Courses opens packages unchecked, so the
 * availability and expiry checks of each member course are made here before it opens.
 */
public class MyPackageCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.OnItemClickListener {

    /**
     * The shared session store; it supplies the downloaded course ids and is passed in when each
     * course in the reply is parsed.
     */
    private SessionUtility mPrefs;
    private String mPackageId;
    /**
     * Filled by the background task and then handed to the adapter. It starts empty, so the grid
     * shows nothing until the load finishes.
     */
    private final ArrayList<BookEntity> mItemsList = new ArrayList<>();
    /**
     * Stays an empty list when nothing is downloaded; otherwise it is the fixed-size list returned
     * by Arrays.asList.
     */
    private List<String> mDownloadedIds = new ArrayList<>();
    private MyCourseListAdapter mAdapter;
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_package_courses);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("PACKAGE_TITLE"));
        }
        mPrefs = SessionUtility.getInstance(this);
        mPackageId = getIntent().getStringExtra("PACKAGE_ID");
        mNoContentIcon = findViewById(R.id.empty_list_icon);
        mNoContentMessage = findViewById(R.id.no_data_text);
        mProgressBar = findViewById(R.id.course_progress_bar);
        mItemsRecyclerView = findViewById(R.id.course_items_list);
        // The column count comes from a resource integer, so it can differ by screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
            // The stored ids are separated by commas with optional spaces around each comma, so
            // "a1 , b2,c3" gives a1, b2 and c3.
            mDownloadedIds = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }
        mAdapter = new MyCourseListAdapter(this, this, mItemsList, false);
        mItemsRecyclerView.setAdapter(mAdapter);
        new LoadPackageCoursesTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receivers follow the visible lifetime: registered here and unregistered in onStop,
        // so they don't run while the screen is hidden.
        mAdapter.registerReceiver();
    }

    @Override
    protected void onStop() {
        mAdapter.unRegisterRecivers();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(BookEntity course) {
        // The checks go in order and the first match wins: not offered on Android, then expired
        // and no longer sold, then expired but still sold, then downloaded or online.
        if (!course.isAvailableOnAndroid()) {
            Toast.makeText(this, getString(R.string.course_not_available_on_device_alert), Toast.LENGTH_SHORT).show();
        } else if (course.isExpired() && !course.isAvailableForMarket()) {
            Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
        } else if (course.isExpired()) {
            // An expired course that is still on the market gets a store link. Go to store opens
            // its detail page by the course's web URL id, and Cancel just closes the dialog.
            new AlertDialog.Builder(this).setTitle(course.getTitle()).setMessage(getString(R.string.course_validity_expired_msg))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.go_to_store), (dialog, which) -> {
                        Intent intent = new Intent(this, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", course.getWebUrlId());
                        startActivity(intent);
                    }).show();
        } else if (mAdapter.isCourseDownloaded(course.getBookId()) || Utility.isInternetConnected(this)) {
            Intent intent = new Intent(this, CourseTocActivity.class);
            intent.putExtra("IS_DOWNLOADED", mAdapter.isCourseDownloaded(course.getBookId()));
            intent.putExtra("IS_ITEM_DOWNLOADABLE", course.isAllowOffLine());
            intent.putExtra("TITLE", course.getTitle());
            intent.putExtra("COURSE_ID", course.getBookId());
            intent.putExtra("COURSE_TYPE", course.getCourseType());
            intent.putExtra("IS_SAMPLE", false);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Import, archive and unarchive requests from the adapter do nothing on this screen.
     */
    @Override
    public void onStartCourseImport(BookEntity book) {
    }

    @Override
    public void archiveCourse(String bookId, int index) {
    }

    @Override
    public void unArchiveCourse(String bookId, int index) {
    }

    private class LoadPackageCoursesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The task's status words are "no_internet", the auth mismatch text, "false" for any
            // failure, "no_data" for an empty package and "true" when courses were added.
            if (!Utility.isInternetConnected(MyPackageCoursesActivity.this)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("type", "courses");
            params.put("packageId", mPackageId);
            params.put("queryData", new JSONObject().toString());
            // A single request with skip 0 and limit 500, so the package is read as one page of at
            // most 500 courses.
            params.put("limit", "500");
            params.put("skip", "0");
            params.put("apiVersion", "5");
            try {
                ServiceResponse response = ApiClient.doGetRequest("v1/users/circleData/get", params, true);
                if (response.getResponse().equals("Auth token do not match")) {
                    return response.getResponse();
                }
                if (response.getStatusCode() != 200) {
                    return "false";
                }
                // The courses sit under data.data in the reply; a missing key throws
                // JSONException, and the load is reported as a failure.
                JSONArray courses = new JSONObject(response.getResponse()).getJSONObject("data").getJSONArray("data");
                for (int i = 0; i < courses.length(); i++) {
                    mItemsList.add(Utility.getMyCourse(mPrefs, courses.getJSONObject(i), mDownloadedIds));
                }
                // An empty array gives "no_data", which shows the empty placeholder instead of an
                // empty grid.
                return mItemsList.isEmpty() ? "no_data" : "true";
            } catch (IOException | IllegalStateException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(MyPackageCoursesActivity.this);
                finish();
            } else if (result.equals("true")) {
                mAdapter.upDateEntries(mItemsList);
            } else if (result.equals("false")) {
                // A failed load only shows a toast and leaves the grid empty, without the
                // placeholder.
                Toast.makeText(MyPackageCoursesActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            } else {
                // The remaining results are "no_internet" and "no_data". Both hide the grid and
                // show a placeholder whose icon and text depend on which one it is.
                boolean offline = result.equals("no_internet");
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageResource(offline ? R.drawable.ic_no_connection_large : R.drawable.ic_no_data_large);
                mNoContentMessage.setText(getString(offline ? R.string.no_internet_connection2 : R.string.no_data_message));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
