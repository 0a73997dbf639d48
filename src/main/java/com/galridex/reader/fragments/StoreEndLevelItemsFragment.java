/*
 * Shows a grid of one store item type, filled either from a list passed in the arguments or from a
 * server search. In list mode onActivityCreated hands the ITEM_LIST argument straight to the
 * adapter and keeps the type, query data and level for later requests; in search mode it starts
 * LoadStoreItemListTask at once. The task moves the shared skip offset by 12 in onPreExecute,
 * sends a GET to the organization's subFilters endpoint with the query, type, level, sort order
 * and optional search text, parses the reply by type and gives a non-empty page to the adapter. A
 * click opens the detail screen that matches mType.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.adapters.StoreEndLevelItemGridViewAdapter2;
import com.galridex.reader.entities.BookEntity;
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

public class StoreEndLevelItemsFragment extends Fragment implements StoreEndLevelItemGridViewAdapter2.OnItemClickListener {

    /**
     * Preloaded items from the ITEM_LIST argument; not set in search mode.
     */
    ArrayList<BookEntity> mItemsList;
    /**
     * Host activity captured in onAttach and used for preferences, the adapter, toasts and
     * starting detail screens.
     */
    Activity parentActivity;
    private RecyclerView mItemGridView;
    private ProgressBar mFooterProgressBar;
    private String mCountryCode;
    private SessionUtility mPrefs;

    public LoadStoreItemListTask mLoadStoreItemListTask;
    Bundle args;
    public String mType = "";
    /**
     * Offset sent with each request; onPreExecute adds 12 before every request, so between
     * requests it holds the offset of the page last asked for.
     */
    private int skip = 0;
    private String mQueryData = "";
    private String mLevel = "";
    private StoreEndLevelItemGridViewAdapter2 mAdapter;
    private TextView mNoDataTextView;
    /**
     * Set only in search mode, where it adds searchQuery to every request.
     */
    private boolean isSearch = false;
    private String mSearchQuery = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, its fields and any running task survive configuration changes; only the
        // view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the offset so a re-created view continues from the same page.
        outState.putInt("skip", skip);
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_items_grid_view, container,
                false);
        // Restores the saved offset or starts at 0; in search mode onActivityCreated runs
        // afterwards and overrides it.
        if (savedInstanceState != null) {

            skip = savedInstanceState.getInt("skip");
        } else {
            skip = 0;
        }
        mItemGridView = (RecyclerView) view.findViewById(R.id.store_items_list);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.store_footer_progress_bar);
        mNoDataTextView = (TextView) view.findViewById(R.id.no_data_text);

        mItemGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_columns_count_list)));
        // These arguments decide in onActivityCreated which of the two modes runs.
        args = getArguments();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPrefs = SessionUtility.getInstance(parentActivity);
        // The country code stays null unless the session requires one, which leaves the country
        // parameter out.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        // Search mode starts from an empty adapter, a query of "{}", level "1", and the type and
        // search text from the arguments.
        if (args != null && args.containsKey("IS_SEARCH")) {
            isSearch = true;
            mQueryData = (new JSONObject()).toString();
            mLevel = "1";
            // onPreExecute adds 12, so the first search request starts at 0
            skip = 0 - 12;
            mType = args.getString("ITEM_TYPE");
            mSearchQuery = args.getString("SEARCH_QUERY");

            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, new ArrayList<BookEntity>(), this, this);
            mItemGridView.setAdapter(mAdapter);
            // Any earlier task is cancelled so its page is not added on top of the new search.
            if (mLoadStoreItemListTask != null) {
                mLoadStoreItemListTask.cancel(true);
            }
            mLoadStoreItemListTask = new LoadStoreItemListTask();
            mLoadStoreItemListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } else if (args != null && args.containsKey("ITEM_LIST")) {
            mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
            mType = args.getString("ITEM_TYPE");
            mQueryData = args.getString("OUERY_DATA");
            mLevel = args.getString("ITEM_LEVEL");
            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, mItemsList, this, this);
            mItemGridView.setAdapter(mAdapter);

        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps a pending result from touching views of the destroyed layout, because a
        // cancelled AsyncTask skips onPostExecute.
        if (mLoadStoreItemListTask != null) {
            mLoadStoreItemListTask.cancel(true);
        }
        super.onDestroyView();
    }

    @SuppressWarnings({"unchecked"})
    public class LoadStoreItemListTask extends AsyncTask<String, String, ArrayList<BookEntity>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the request uses the advanced
            // offset; e.g. list mode starts at 0, so its first request sends 12, then 24.
            skip = skip + 12;
            mFooterProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> param = new HashMap<>();

            // A failure inside this block, such as mQueryData that is not valid JSON in a gate or
            // mba build, is swallowed and leaves queryData out of the request.
            try {
                // When the packageName string contains "gate", or else "mba", the query JSON gains
                // a filter1 field with that word, e.g. {} becomes
                // {"galridex:resource.galridex:filter1":"gate"}; "gate" is checked first, and
                // other builds send mQueryData unchanged.
                if (getResources().getString(R.string.packageName).contains("gate")) {
                    JSONObject dummy = new JSONObject(mQueryData);
                    dummy.put("galridex:resource.galridex:filter1", "gate");
                    param.put("queryData", dummy.toString());

                } else if (getResources().getString(R.string.packageName).contains("mba")) {
                    JSONObject dummy = new JSONObject(mQueryData);
                    dummy.put("galridex:resource.galridex:filter1", "mba");
                    param.put("queryData", dummy.toString());

                } else {
                    param.put("queryData", mQueryData);
                }
            } catch (Exception e) {
            }

            // Search text is added only in search mode.
            if (isSearch) {
                param.put("searchQuery", mSearchQuery);
            }
            param.put("type", mType);
            param.put("limit", "12");
            param.put("skip", skip + "");
            param.put("isVerticalFilters", "false");
            param.put("categoryLevel", mLevel + "");
            param.put("apiVersion", "6");
            // The order of a category's first page (StoreCategoryActivity), kept for every page.
            param.put("sortBy", "createdDate");
            param.put("sortDir", "-1");
            if (mCountryCode != null) {
                param.put("country", mCountryCode);
            }
            try {
                // An IllegalStateException or IOException is only printed; response then keeps its
                // placeholder built from Utility.NULL_STATUS_CODE and goes through the status
                // check below.
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ArrayList<BookEntity> list = new ArrayList<>();
            // Anything other than 200 gives null, which shows the error toast below.
            if (response.getStatusCode() != 200) {
                return null;
            }
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject responseObj = new JSONObject(response.getResponse());
                    // Items come from the sub-home object's data array; a JSONException here or
                    // during parsing is printed and the items parsed so far are returned.
                    JSONArray itemArray = responseObj.getJSONObject("sub-home").getJSONArray("data");

                    // Courses use the course parser; every other type uses the product parser,
                    // which also receives mType.
                    if (mType.equalsIgnoreCase("courses")) {
                        for (byte i = 0; i < itemArray.length(); i++) {
                            BookEntity entry = Utility.parseCourseResponse(itemArray.getJSONObject(i), mCountryCode);
                            list.add(entry);
                        }
                    } else {
                        for (byte i = 0; i < itemArray.length(); i++) {
                            BookEntity entry = Utility.parseProductResponse(itemArray.getJSONObject(i), mType, mCountryCode);
                            list.add(entry);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> result) {
            // The footer spinner is hidden whatever the outcome.
            mFooterProgressBar.setVisibility(View.GONE);
            if (result != null) {
                // An empty page hides nothing already loaded; it shows the no-data label only when
                // the grid is empty.
                if (result.size() > 0) {
                    mNoDataTextView.setVisibility(View.GONE);
                    mAdapter.upDateEntries(result);
                } else if (mAdapter.getItemCount() == 0) {
                    mNoDataTextView.setText(getString(R.string.no_data_found));
                    mNoDataTextView.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
            // Clears the adapter's static isLoading flag after every finished request, including
            // failed ones.
            if (StoreEndLevelItemGridViewAdapter2.isLoading) {
                StoreEndLevelItemGridViewAdapter2.isLoading = false;
            }
        }


    }

    @Override
    public void onItemClick(BookEntity item) {

        // Chooses the detail screen by mType, ignoring case: courses, eBooks, packages and videos
        // pass the item's web URL id under their own extra key, assessments pass the whole item,
        // and any other type does nothing.
        if (mType.equalsIgnoreCase("courses")) {
            Intent in = new Intent(parentActivity, StoreCourseDetailActivity.class);
            in.putExtra("COURSE_WEB_URL", item.getWebUrlId());
            parentActivity.startActivity(in);
        } else if (mType.equalsIgnoreCase("eBooks")) {
            Intent in = new Intent(parentActivity, StoreBookDetailActivity.class);
            in.putExtra("BOOK_WEB_URL", item.getWebUrlId());
            parentActivity.startActivity(in);
        } else if (mType.equalsIgnoreCase("packages")) {
            Intent in = new Intent(parentActivity, StorePackageDetailActivity.class);
            in.putExtra("PACKAGE_URL", item.getWebUrlId());
            parentActivity.startActivity(in);
        } else if (mType.equalsIgnoreCase("assessments")) {
            Intent in = new Intent(parentActivity, StoreAssessmentDetailActivity.class);
            in.putExtra("BOOK_Entity", item);
            parentActivity.startActivity(in);
        } else if (mType.equalsIgnoreCase("videos")) {
            Intent in = new Intent(parentActivity, StoreVideoDetailActivity.class);
            in.putExtra("VIDEO_WEB_URL", item.getWebUrlId());
            parentActivity.startActivity(in);
        }

    }
}
