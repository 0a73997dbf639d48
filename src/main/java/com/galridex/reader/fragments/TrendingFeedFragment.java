/*
 * Loads the organisation's trending hashtags and lists them with their counts in a RecyclerView,
 * showing an empty-state icon and message when none come back. ITEM_LIST is the shared list:
 * onCreateView restores it from saved state, onActivityCreated hands it to the adapter, and
 * LoadTrendingFeedTask appends to it on the main thread. A load starts when the list is empty
 * after view creation, or in onResume when sRefreshFlag has been set. loadFeedTask cancels any
 * running task before starting a new one, and an auth-token mismatch sends the user to login and
 * finishes the activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedAdapter;
import com.galridex.reader.entities.TrendsFeedItem;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFeedFragment extends Fragment {

    private TrendingFeedAdapter mAdapter;

    private ProgressBar mProgressBar;

    private Activity mActivity;

    private TextView mNoContentMessage;

    private ImageView mNoContentIcon;

    private SessionUtility prefs;

    private RecyclerView mRecyclerView;

    public LoadTrendingFeedTask mLoadFeedTask;

    /**
     * The adapter receives this same list; onSaveInstanceState serializes it under "data".
     */
    private ArrayList<TrendsFeedItem> ITEM_LIST = new ArrayList<>();

    ApplicationLevel mApp;

    /**
     * Static, so any code can request a reload; the next onResume of an instance performs it and
     * clears the flag, so the reload happens once.
     */
    public static boolean sRefreshFlag;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Replaces the field with the restored list before onActivityCreated builds the
            // adapter, so a non-empty restored list skips the network load.
            ITEM_LIST = (ArrayList<TrendsFeedItem>) savedInstanceState.getSerializable("data");
        }

        View view = inflater.inflate(R.layout.discussion_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.discussion_progress_bar);
        mNoContentMessage = view.findViewById(R.id.no_data_message);
        mNoContentIcon = view.findViewById(R.id.empty_list_icon);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity,
                RecyclerView.VERTICAL, false));
        return view;
    }

    public void onResume() {
        super.onResume();

        //reload the feed when a refresh has been requested
        if (sRefreshFlag) {
            sRefreshFlag = false;
            // Cleared before reloading because the load appends to ITEM_LIST rather than
            // replacing it.
            ITEM_LIST.clear();
            loadFeedTask("");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = SessionUtility.getInstance(getActivity());
        mAdapter = new TrendingFeedAdapter(mActivity, ITEM_LIST);
        mRecyclerView.setAdapter(mAdapter);

        // True on first creation, and also after a restore whose saved list was empty.
        if (ITEM_LIST.size() == 0) {
            loadFeedTask("");
        }
    }

    //to show no data view
    public void showNoContentView() {
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
    }

    //to hide nodata view
    public void hideNoContentView() {
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    public class LoadTrendingFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Stays "" when the request succeeds with a non-200 status; onPostExecute treats that like
         * "false" and shows the error toast.
         */
        String result = "";

        /**
         * A per-task buffer filled off the main thread and merged into ITEM_LIST only in
         * onPostExecute, so the shared list is changed only on the main thread.
         */
        ArrayList<TrendsFeedItem> items = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> urlParams = new HashMap<String, String>();
            // Example: org id "42" gives the path "42/trendinghashtags"; the parameters ask for up
            // to 100 entries, starting at the first.
            String url = mApp.getOrgId()+"/trendinghashtags";
            urlParams.put("limit", "100");
            urlParams.put("skip", "0");

            try {
                serviceResponse = ApiClient.doGetRequest(url, urlParams, true);

            } catch (IllegalStateException e) {
                result = "false";
                e.printStackTrace();
            } catch (IOException e) {
                result = "false";
                e.printStackTrace();
            }

            // Checked before the status code, so the mismatch text wins whatever status came with
            // it; the default empty response never matches.
            if (serviceResponse.getResponse().equals("Auth token do not match")) {
                result = "Auth token do not match";
                return result;
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    parseFeedResponse(serviceResponse.getResponse(), items);
                    result = "true";
                } catch (JSONException e) {
                    result = "false";
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else if (result.equals("true")) {
                // Appends rather than replaces, so a reload must clear ITEM_LIST first, as
                // onResume does.
                ITEM_LIST.addAll(items);
                mAdapter.updateEntries(ITEM_LIST);
                if (ITEM_LIST.size() == 0) {
                    showNoContentView();
                } else {
                    hideNoContentView();
                }
            } else {
                // The toast is skipped when the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void loadFeedTask(String type) {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so only the newest task
        // merges items into the list.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadTrendingFeedTask();
        // The thread-pool executor runs this load alongside other AsyncTasks instead of queuing it
        // on the default serial executor.
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {type});
    }

    /**
     * Expects a top-level JSON array of objects that each have "count" and "_id", with "_id" used
     * as the label; a missing key throws, and the caller then reports "false", so partly filled
     * items are never merged.
     */
    private void parseFeedResponse(String response, ArrayList<TrendsFeedItem> list) throws JSONException {
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            TrendsFeedItem trendsFeedItem = new TrendsFeedItem();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            trendsFeedItem.setTrendCount(jsonObject.getString("count"));
            trendsFeedItem.setTrendLabel(jsonObject.getString("_id"));
            list.add(trendsFeedItem);
        }

    }

}
