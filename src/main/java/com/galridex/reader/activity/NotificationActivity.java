/*
 * Shows the user's notifications, fetched from the server 12 at a time, in a RecyclerView. Each
 * JSON record becomes a NotificationEntity with display text, thumbnail URL and target chosen by
 * its type. The adapter asks for further pages through the listener methods getSkipCount and
 * loadMoreData(true). The activity owns the list and the skip offset shared by each
 * LoadNotificationsTask. Only the latest task is kept, since a new load cancels the previous one.
 * A successful load also stores the current time as the session's notification timestamp.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.NotificationAdapter;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.NotificationListenerListener {
    /**
     * The same list instance is given to the adapter. A finished task appends its page to it in
     * onPostExecute, where the adapter is refreshed.
     */
    private ArrayList<NotificationEntity> mDataList = new ArrayList<>();
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar,mFooterProgressBar;
    private TextView mNoItemTextLabel;
    private LoadNotificationsTask mLoadNotificationsTask;
    private NotificationAdapter mAdapter;
    /**
     * Set by loadMoreData and read in onPreExecute to choose between the next page and a fresh
     * first page; onPostExecute clears it.
     */
    private boolean mLoadMoreFlag = false;
    /**
     * Server offset of the page being requested; moved forward in onPreExecute and back when a
     * load-more fails or is cancelled.
     */
    private int skip = 0;
    private Toolbar mToolbar;
    private ApplicationLevel mApp;
    /**
     * Parses the server's createdDate strings: milliseconds and a literal 'Z', read as UTC because
     * of the time zone set in onCreate.
     */
    SimpleDateFormat format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet_transactions);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.notifications));
        }

        mItemsRecyclerView = (RecyclerView) findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) findViewById(R.id.no_data_text);

        // The column count comes from a resource, so it can differ by screen configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mAdapter = new NotificationAdapter(this, this, mDataList);
        mItemsRecyclerView.setAdapter(mAdapter);

        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        mApp =  ApplicationLevel.getInstance();

        // Load only if the list is still empty
        if (mDataList.size() == 0)
            loadMoreData(false);

        // Logs entering this screen to Firebase Analytics as a LEVEL_START event named after the
        // screen.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "App notification Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(this))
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

    /**
     * Lets the adapter read the current page offset.
     */
    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean flag) {
        // Must be set before the new task runs, since its onPreExecute reads it to move skip.
        mLoadMoreFlag = flag;
        if (mLoadNotificationsTask != null) {
            // cancel(true) interrupts the old task, and its onPostExecute is then not delivered.
            // THREAD_POOL_EXECUTOR runs the new task in parallel rather than queued behind other
            // AsyncTasks.
            if (mLoadNotificationsTask.getStatus() != AsyncTask.Status.FINISHED && mLoadNotificationsTask.mAdvanced)
                skip -= 12;
            mLoadNotificationsTask.cancel(true);
        }
        mLoadNotificationsTask = new LoadNotificationsTask();
        mLoadNotificationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    @Override
    public void onDestroy() {
        // Cancelling here keeps a late result from updating views of a destroyed activity.
        if (mLoadNotificationsTask != null) {
            mLoadNotificationsTask.cancel(true);
        }
        super.onDestroy();
    }

    private class LoadNotificationsTask extends AsyncTask<Void, Void, String> {
        private boolean mAdvanced = false;
        private final ArrayList<NotificationEntity> mPageList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag) {
                // The offset advances before the request. For example, the first load asks for
                // skip 0, the first load-more for skip 12, and the next for skip 24; a
                // non-load-more call starts again at 0.
                skip += 12;
                mAdvanced = true;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Returns "true" for a usable 200 response, the server's auth message for a token
            // mismatch, and "false" otherwise.
            String status = "false";

            // The placeholder status code makes a request that threw fall through to "false"
            // below.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<String, String>();
            params.put("limit", "12");
            params.put("skip", "" + skip);

            try {
                serviceResponse = ApiClient.doGetRequest("/users/notifications/get", params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                String response = serviceResponse.getResponse();

                // A token mismatch comes back as status 200 with a plain-text body; it is returned
                // as the status, which onPostExecute treats as an error.
                if (response.trim().equals("Auth token do not match")) {
                    status = response;
                    return status;
                }

                try {
                    // Expects {"data":[...]} where each record has createdDate.$date, _id, itemId
                    // and type; the type picks the branch below.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    String defaultRequest = "/thumb?userId=";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A record missing a field is skipped; the records after it are still read.
                        try {
                        JSONObject objects = jsonArray.getJSONObject(i);
                        NotificationEntity mapper = new NotificationEntity();
                        // The stored date is whatever Utility.getTimeDifferenceFromDate makes of
                        // the createdDate string, parsed with the UTC format.
                        mapper.setDate(Utility.getTimeDifferenceFromDate(objects.getJSONObject("createdDate").getString("$date"),(SimpleDateFormat) format.clone()));
                        mapper.setNotificationId(objects.getString("_id"));
                        mapper.setItemId(objects.getString("itemId"));
                        mapper.setType(objects.getString("type"));
                        // The three discussion types take the creator from createdBy. The
                        // thumbnail is the creator's profile image URL with the current user's id
                        // added, and the text puts the creator's first name in <b> tags.
                        if (mapper.getType().equalsIgnoreCase("discussion-comment-tagged")) {
                            mapper.setCreatedByUserId(objects.getJSONObject("createdBy").getString("_id"));
                            mapper.setThumbnailUrl("https://learn.example/readerapi/profile/" + mapper.getCreatedByUserId() + defaultRequest + mApp.getUserId_2());
                            mapper.setNotificationText("<b>" + objects.getJSONObject("createdBy").getString("fname") + "</b> tagged you in a comment");
                        } else if (mapper.getType().equalsIgnoreCase("discussion-tagged")) {
                            mapper.setCreatedByUserId(objects.getJSONObject("createdBy").getString("_id"));
                            mapper.setThumbnailUrl("https://learn.example/readerapi/profile/" + mapper.getCreatedByUserId() + defaultRequest + mApp.getUserId_2());
                            mapper.setNotificationText("<b>" + objects.getJSONObject("createdBy").getString("fname") + "</b> tagged you in a post");
                        } else if (mapper.getType().equalsIgnoreCase("discussion-comment")) {
                            mapper.setCreatedByUserId(objects.getJSONObject("createdBy").getString("_id"));
                            mapper.setThumbnailUrl("https://learn.example/readerapi/profile/" + mapper.getCreatedByUserId() + defaultRequest + mApp.getUserId_2());
                            mapper.setNotificationText("<b>" + objects.getJSONObject("createdBy").getString("fname") + "</b> commented on your post");
                        } else if (mapper.getType().equalsIgnoreCase("recommended-book")) {
                            mapper.setThumbnailUrl("https://learn.example/readerapi/books/" + objects.getString("itemId") + "/cover");
                            mapper.setNotificationText("<b>" + objects.getString("itemTitle") + "</b> has been added to store");
                            mapper.setItemWebUrl(objects.getString("itemUrl"));
                        } else if (mapper.getType().equalsIgnoreCase("assessment-result")) {
                            mapper.setThumbnailUrl("https://learn.example/readerapi/courses/" + objects.getString("itemId") + "/cover");
                            mapper.setNotificationText(objects.getString("itemTitle") + " result declared");
                            mapper.setItemWebUrl(objects.getString("courseId"));
                        } else if (mapper.getType().equalsIgnoreCase("course-update")) {
                            mapper.setThumbnailUrl("https://learn.example/readerapi/courses/" + objects.getString("itemId") + "/cover");
                            mapper.setNotificationText(objects.getString("itemTitle") + " updated");
                            String itemsToAdd = "";
                            if (objects.has("itemsAdded")) {
                                JSONArray itemsAddedJsonArray = objects.getJSONArray("itemsAdded");
                                JSONObject removeDup = new JSONObject();
                                mapper.setItemsAddedJsonArray(objects.getJSONArray("itemsAdded").toString());
                                // Only the first key of each itemsAdded element is read, and its
                                // value is counted as a kind. For example
                                // [{"t":"video"},{"t":"video"},{"t":"pdf"}] gives {video:2,
                                // pdf:1}.
                                for (int j = 0; j < itemsAddedJsonArray.length(); j++) {
                                    JSONObject parent = itemsAddedJsonArray.getJSONObject(j);
                                    Iterator<String> keys = parent.keys();
                                    String key = keys.next();
                                    if (removeDup.has(parent.getString(key))) {
                                        removeDup.put(parent.getString(key), removeDup.getInt(parent.getString(key)) + 1);
                                    } else {
                                        removeDup.put(parent.getString(key), 1);
                                    }
                                }
                                // Builds "count kind" pairs in the JSONObject's key order, adding
                                // "s" when the count is above 1. The example becomes "2 videos, 1
                                // pdf, ".
                                Iterator<String> itemsIterator = removeDup.keys();
                                while (itemsIterator.hasNext()) {
                                    String key = itemsIterator.next();
                                    if (removeDup.getInt(key) == 1) {
                                        itemsToAdd = itemsToAdd + removeDup.getInt(key) + " " + key + ", ";
                                    } else {
                                        itemsToAdd = itemsToAdd + removeDup.getInt(key) + " " + key + "s, ";
                                    }
                                }
                                // Drops the trailing ", " and appends " added", giving "2 videos,
                                // 1 pdf added".
                                if (!itemsToAdd.isEmpty())
                                    itemsToAdd = itemsToAdd.substring(0, itemsToAdd.length() - 2) + " added";
                            }
                            // Deletions are counted the same way and end in " removed". With
                            // additions too, the result is like "2 videos added, 1 quiz removed";
                            // with deletions alone, only the removed part is used.
                            if (objects.has("itemsDeleted")) {
                                JSONArray itemsDeleted = objects.getJSONArray("itemsDeleted");
                                JSONObject removeDup = new JSONObject();
                                for (int j = 0; j < itemsDeleted.length(); j++) {
                                    JSONObject parent = itemsDeleted.getJSONObject(j);
                                    Iterator<String> keys = parent.keys();
                                    String key = keys.next();
                                    if (removeDup.has(parent.getString(key))) {
                                        removeDup.put(parent.getString(key), removeDup.getInt(parent.getString(key)) + 1);
                                    } else {
                                        removeDup.put(parent.getString(key), 1);
                                    }
                                }
                                Iterator<String> itemsIterator = removeDup.keys();
                                String deletedItems = "";
                                while (itemsIterator.hasNext()) {
                                    String key = itemsIterator.next();
                                    if (removeDup.getInt(key) == 1) {
                                        deletedItems = deletedItems + removeDup.getInt(key) + " " + key + ", ";
                                    } else {
                                        deletedItems = deletedItems + removeDup.getInt(key) + " " + key + "s, ";
                                    }
                                }
                                if (!deletedItems.isEmpty()) {
                                    deletedItems = deletedItems.substring(0, deletedItems.length() - 2) + " removed";
                                    if (itemsToAdd.isEmpty()) itemsToAdd = deletedItems;
                                    else itemsToAdd = itemsToAdd + ", " + deletedItems;
                                }
                            }
                            // Empty when the record has neither itemsAdded nor itemsDeleted.
                            mapper.setItemsAddedMessage(itemsToAdd);
                        }
                        mPageList.add(mapper);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any 200 response except the auth message counts as success, even if parsing
                // stopped early.
                status = "true";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // Cleared so a stale load-more flag cannot carry into a later load.
            mLoadMoreFlag = false;

            if (status.equalsIgnoreCase("true")) {
                // Only a successful load stores the timestamp and refreshes the list. An empty
                // result shows the no-items label with the no_transactions_found text.
                SessionUtility.getInstance(NotificationActivity.this).setNotificationTimeStamp(System.currentTimeMillis());
                mDataList.addAll(mPageList);
                mAdapter.notifyDataSetChanged();
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(getString(R.string.no_transactions_found));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed request or the auth message shows the generic error toast, and the list
                // is left as it was.
                if (mAdvanced)
                    skip -= 12;
                Toast.makeText(NotificationActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

            // The adapter's static loading flag is cleared after every finished load, whether it
            // succeeded or failed.
            if (NotificationAdapter.isLoading)
                NotificationAdapter.isLoading = false;
        }
    }
}
