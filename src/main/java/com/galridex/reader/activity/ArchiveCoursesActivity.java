/*
 * Lists the user's archived courses in a grid and lets each one be unarchived. On create, it reads
 * the downloaded course ids from SessionUtility, builds MyCourseListAdapter over mItemsList and
 * starts LoadMyCourseListTask. That task fetches up to 500 archived courses, parses them into
 * mItemsList and updates the adapter, or else shows a no-data, no-connection or error state. When
 * the adapter calls unArchiveCourse, UnArchiveCourseTask posts to the server. On success it drops
 * the course from the archived list in prefs and from the grid, and raises MyCoursesFragment's
 * static refresh flag. A token-mismatch reply to either task opens login and closes this screen.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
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

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.OnItemClickListener {

    private SessionUtility mPrefs;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    /**
     * Filled by parseResponse on the load task's worker thread, and trimmed by UnArchiveCourseTask
     * on the main thread after a successful request.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private RecyclerView mItemsRecyclerView;
    private MyCourseListAdapter mAdapter;
    private ProgressBar mProgressBar;
    public String mType = "courses";
    public LoadMyCourseListTask mLoadMyCourseListTask;
    /**
     * Stays an empty list when prefs hold no ids; otherwise it holds the fixed-size list from
     * Arrays.asList.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    private UnArchiveCourseTask mUnArchiveCourseTask;

    /**
     * Same value as Activity.RESULT_OK, which this field hides inside this class.
     */
    public static final int RESULT_OK = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_package_courses);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.archived_courses));
        }
        mPrefs = SessionUtility.getInstance(this);
        mNoContentIcon = findViewById(R.id.empty_list_icon);
        mNoContentMessage = findViewById(R.id.no_data_text);
        mItemsRecyclerView = findViewById(R.id.course_items_list);
        mProgressBar = findViewById(R.id.course_progress_bar);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));

        if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
            // Splits on commas and trims the spaces around them, so "a1, a2 ,a3" gives a1, a2 and
            // a3.
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }
        mAdapter = new MyCourseListAdapter(ArchiveCoursesActivity.this, this, mItemsList, true);
        mItemsRecyclerView.setAdapter(mAdapter);
        // mItemsList is a new empty list at this point, so the load always starts on create.
        if (mItemsList.size() == 0) loadCourseListTask();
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
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }

    private void loadCourseListTask() {
        // Cancels an earlier load before replacing it. The "" argument is not read by
        // doInBackground.
        if (mLoadMyCourseListTask != null) {
            mLoadMyCourseListTask.cancel(true);
        }
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        mLoadMyCourseListTask.execute("");
    }

    /**
     * Taps, import requests and archiving all do nothing on this screen; only unarchiving is
     * handled.
     */
    @Override
    public void onItemClick(BookEntity courseEntity) {
    }

    @Override
    public void onStartCourseImport(BookEntity courseEntity) {
    }

    @Override
    public void archiveCourse(String courseId, int pos) {

    }

    @Override
    public void unArchiveCourse(String courseId, int pos) {
        // An earlier request still running is left to finish, so its row and prefs are updated
        // to match the server.
        mUnArchiveCourseTask = new UnArchiveCourseTask(pos, courseId);
        // The thread pool executor lets several unarchive requests run at once instead of queuing
        // on AsyncTask's serial default.
        mUnArchiveCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {


        /**
         * Set only on the empty-list path, from the "count" field of the active-users reply. It
         * stays 0 if that request fails.
         */
        int learnerCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides any earlier empty-state views before a load starts.
            mNoContentMessage.setVisibility(View.GONE);
            mNoContentIcon.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // The result string tells onPostExecute what happened: "true", "no_data",
            // "no_internet", the token-mismatch text, or "false" for any failure.
            if (Utility.isInternetConnected(ArchiveCoursesActivity.this)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, Object> requestData = new HashMap<>();
                // Asks for archived courses only, the first 500 starting at offset 0.
                requestData.put("type", "courses");
                requestData.put("queryData", (new JSONObject()).toString());
                requestData.put("categoryLevel", "1");
                requestData.put("isVerticalFilters", "false");
                requestData.put("limit", "500");
                requestData.put("skip", "0");
                requestData.put("apiVersion", "5");
                requestData.put("archived", "true");

                try {
                    serviceResponse = ApiClient.doGetRequest("v1/users/circleData/get", requestData, true);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The token-mismatch text is checked before the status code, so it wins whatever
                // code comes with it.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    // A JSON error is only logged. What follows depends on whatever mItemsList
                    // then holds.
                    parseResponse(serviceResponse.getResponse());
                    ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                    if (mItemsList.size() > 0) {
                        return "true";
                    } else {
                        // The follow-up count request sends no parameters. Its errors are
                        // swallowed, and "no_data" is returned either way.
                        requestData.clear();
                        try {
                            serviceResponse = ApiClient.doGetRequest("organizations/" + applicationLevel.getOrgId() + "/activeUsers/count", requestData, true);

                            if (serviceResponse.getStatusCode() == 200) {
                                JSONObject response = new JSONObject(serviceResponse.getResponse());
                                learnerCount = response.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return "no_data";
                    }
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            // The task is cancelled before login opens and this screen finishes.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(ArchiveCoursesActivity.this);
                finish();
            } else if (result.equals("true")) {
                mAdapter.upDateEntries(mItemsList);
            } else if (result.equals("no_data")) {
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                mNoContentMessage.setText(getString(R.string.no_data_message));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else if (result.equals("no_internet")) {
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText(getString(R.string.no_internet_connection2));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(ArchiveCoursesActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Expects a body shaped {"data":{"data":[...]}}. Each element is turned into a BookEntity
         * by Utility.getMyCourse, using prefs and the downloaded ids. The list is cleared only
         * after both lookups succeed, so a malformed body leaves the earlier items in place, and
         * an error partway through the loop leaves a partial list.
         */
        private void parseResponse(String response) {

            JSONObject courseListJSON;
            JSONArray courseArray;
            try {
                courseListJSON = (new JSONObject(response)).getJSONObject("data");

                courseArray = courseListJSON.getJSONArray("data");
                mItemsList.clear();
                for (int i = 0; i < courseArray.length(); i++) {
                    mItemsList.add(Utility.getMyCourse(mPrefs, courseArray.getJSONObject(i), downloadedCoursesIdList));
                }

            } catch (JSONException je) {
                je.printStackTrace();
            }

        }

    }

    public class UnArchiveCourseTask extends AsyncTask<Void, Void, String> {
        /**
         * The position the adapter gave, kept alongside the id.
         */
        int pos;
        String courseId;

        public UnArchiveCourseTask(int pos, String courseId) {
            this.pos = pos;
            this.courseId = courseId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden again in onPostExecute, whatever the result.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (Utility.isInternetConnected(ArchiveCoursesActivity.this)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, Object> requestData = new HashMap<>();
                try {
                    // The request is sent with an empty body.
                    serviceResponse = ApiClient.doPostRequest("courses/" + courseId + "/unarchive", requestData);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(ArchiveCoursesActivity.this);
                finish();
            } else if (result.equals("true")) {
                MyCoursesFragment.sRefreshCourseListFlag = true;
                // The course leaves the archived list stored under the current user's id.
                mPrefs.removeCourseFromArchivedCoursesList(ApplicationLevel.getInstance().getUserId_2(), courseId);
                // The row is found by its course id, since another request may have removed a row
                // after this one started.
                for (int i = 0; i < mItemsList.size(); i++) {
                    if (mItemsList.get(i).getBookId().equals(courseId)) {
                        mItemsList.remove(i);
                        break;
                    }
                }
                mAdapter.upDateEntries(mItemsList);
                // Removing the last row switches the screen to the no-data state.
                if (mItemsList.size() == 0) {
                    mItemsRecyclerView.setVisibility(View.GONE);
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentMessage.setText(getString(R.string.no_data_message));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                }
                showToast(getString(R.string.unarchive_course_success_msg));
            } else if (result.equals("no_internet")) {
                showToast(getString(R.string.no_internet_connection));
            } else if (result.equals("false")) {
                showToast(getString(R.string.error_message));
            }
        }

        private void showToast(String message) {
            Toast.makeText(ArchiveCoursesActivity.this, message, Toast.LENGTH_SHORT).show();
        }

    }


}
