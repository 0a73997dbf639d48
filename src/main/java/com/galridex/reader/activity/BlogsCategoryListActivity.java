/*
 * Shows a list of blog posts for one category, passed in as the "category" intent extra, and opens
 * a post's detail screen when it is tapped. onCreate binds the views and attaches an adapter to
 * the shared rssItems list. It then starts loadRSSFeedItems, which fetches one page of JSON in the
 * background, turns each entry into an RSSItem through getBlogItem, and refills that list. Back on
 * the UI thread, the task shows the items, an empty-state message, or an error toast.
 */
package com.galridex.reader.activity;

import android.content.Intent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.BlogsListAdapter;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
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
 * Implements the adapter's click listener and hands itself to BlogsListAdapter, so row taps come
 * back to onItemClick.
 */
public class BlogsCategoryListActivity extends AppCompatActivity implements BlogsListAdapter.OnItemClickListener{

    private RecyclerView mNewsListView;
    private Toolbar mToolbar;
    private TextView noNewsTextView;
    private ImageView mNoContentIcon;

    private String category;

    public loadRSSFeedItems mloadRSSFeedItems;
    private SimpleDateFormat mFormat;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;

    /**
     * The same list object is given to the adapter and is refilled by the background task, so its
     * contents must be replaced in place rather than by assigning a new list.
     */
    ArrayList<RSSItem> rssItems = new ArrayList<>();

    private BlogsListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_item_list);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(mToolbar);

        mNewsListView = findViewById(R.id.rss_item_list);
        noNewsTextView = findViewById(R.id.rss_no_news);
        mNoContentIcon = findViewById(R.id.empty_list_icon);
        mFooterProgressBar = findViewById(R.id.news_feed_footer_progress_bar);
        mProgressBar = findViewById(R.id.rss_progress_bar);

        category = getIntent().getStringExtra("category");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(category);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mAdapter = new BlogsListAdapter(this,rssItems,this);
        mNewsListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mNewsListView.setAdapter(mAdapter);

        // A fresh activity starts with an empty list, so the load runs on every create. Any
        // earlier task is cancelled first so that only one task fills rssItems.
        if (rssItems.size() == 0) {
            if (mloadRSSFeedItems != null)
                mloadRSSFeedItems.cancel(true);

            mloadRSSFeedItems = new loadRSSFeedItems();
            // Runs on the thread pool, not the default serial executor, so this load does not
            // queue behind other AsyncTasks in the app.
            mloadRSSFeedItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Blogs List Page");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);


    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        // Countly is stopped before super.onStop, mirroring onStart, where it is started after
        // super.onStart. Both calls happen only when Utility.isCountly allows it.
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public void onItemClick(RSSItem item) {
        Intent intent = new Intent(this, NewsDetailActivity.class);
        // Putting an RSSItem into an Intent requires it to be Parcelable or Serializable.
        // IS_FROM_BLOG tells the detail screen the item came from this list.
        intent.putExtra("ITEM", item);
        intent.putExtra("IS_OFFLINE", false);
        intent.putExtra("IS_FROM_BLOG",true);
        startActivity(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up arrow enabled in onCreate is handled as a normal back press.
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fields read with getString or getJSONObject are required: a missing one throws JSONException
     * and aborts the whole parse. The cover size is read only when galridex:cover is true; for
     * example, a cover with no size fields gets height 600 and width 400.
     */
    private RSSItem getBlogItem(JSONObject jsonObject) throws JSONException {
        RSSItem blogItem = new RSSItem();
        JSONObject resource = jsonObject.getJSONObject("galridex:resource");
        blogItem.setId(jsonObject.getString("_id"));
        blogItem.setAuthor(resource.getString("galridex:author"));
        blogItem.setDescription(resource.getString("galridex:text"));
        blogItem.setLink(resource.getString("galridex:url"));
        blogItem.setTitle(resource.getString("galridex:title"));
        blogItem.setCover(resource.optBoolean("galridex:cover", false));
        if (blogItem.isCover()) {
            blogItem.setImgHeight(resource.optInt("galridex:coverHeight", 600));
            blogItem.setImgWidth(resource.optInt("galridex:coverWidth", 400));
        }

        JSONObject dateObject = jsonObject.getJSONObject("createdDate");
        // The creation date is read from the "$date" string inside the createdDate object and
        // converted by Utility.stringToGalridexDate.
        blogItem.setPubdate(Utility.stringToGalridexDate(dateObject.getString("$date")));

        return blogItem;
    }


    /**
     * Returns "true" on a parsed success, "false" on any failure, or the auth-mismatch text
     * unchanged. onPostExecute treats anything except "true" as an error.
     */
    public class loadRSSFeedItems extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(Void... params) {

            String status = "false";

            // A placeholder response with an empty body, so the checks below still run on an
            // object instead of null when the request throws.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);


            HashMap<String, String> param = new HashMap<>();

            // Asks only for the first page: at most 100 posts starting from offset 0. No further
            // pages are requested.
            final int max_limit = 100;
            int cur_skip = 0;

            param.put("limit", String.valueOf(max_limit));
            param.put("skip", String.valueOf(cur_skip));
            param.put("category", category);

            try {
                serviceResponse = ApiClient.doGetRequest("blogslist/get", param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                status = "false";
            } catch (IOException e) {
                e.printStackTrace();
                status = "false";
            }

            String response = serviceResponse.getResponse();
            int statusCode = serviceResponse.getStatusCode();

            // The body is compared before the status code. The returned auth string then reaches
            // the error toast in onPostExecute, because it is not "true".
            if (response.equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            else if (statusCode == HttpURLConnection.HTTP_OK) {
                try {

                    JSONObject result = new JSONObject(response);

                    JSONObject blogs = result.getJSONObject("blogs");
                    JSONArray jsonArray = blogs.getJSONArray("data");

                    // The list is cleared before filling, so a reload replaces the contents
                    // instead of appending to them.
                    rssItems.clear();

                    // If any entry fails to parse, the loop stops and status stays "false".
                    // Entries added before the failure remain in rssItems.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        rssItems.add(getBlogItem(jsonArray.getJSONObject(i)));


                    }
                    status = "true";
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            return status;
        }

        /**
         * Runs on the UI thread, so the views and the adapter can be touched here.
         */
        protected void onPostExecute(String status) {
            mProgressBar.setVisibility(View.GONE);

            if (status.equalsIgnoreCase("true")) {


                // A successful response with an empty data array shows the no-data text and icon
                // instead of the list.
                if (rssItems.size() > 0) {
                    noNewsTextView.setVisibility(View.GONE);
                    mNoContentIcon.setVisibility(View.GONE);
                    mAdapter.refreshData(rssItems);
                } else {

                    noNewsTextView.setText(getResources().getString(R.string.no_data_message));
                    noNewsTextView.setVisibility(View.VISIBLE);
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentIcon.setVisibility(View.VISIBLE);

                }

            } else {
                Toast.makeText(BlogsCategoryListActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }


        }

    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no menu items beyond the up
     * arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
