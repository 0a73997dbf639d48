/*
 * Shows a grid of store items of one type, courses unless the ITEM_TYPE argument says otherwise,
 * fetched from the organization's subFilters endpoint twelve at a time. loadMoreData is the single
 * entry point for fetching: it records whether this is a first page or a further page, cancels any
 * running LoadStoreCourseListTask and starts a new one. The task's onPreExecute moves the shared
 * skip offset, doInBackground builds the query from the fragment's fields and parses the reply,
 * and onPostExecute hands the page to CourseAdapter and shows the empty label or an error toast.
 * The methods overridden from CourseAdapter.OnItemClickListener expose item clicks, the skip
 * offset and further-page loading to that adapter.
 */
package com.galridex.reader.fragments;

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
import com.galridex.reader.activity.HomeScreenOverlayActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.adapters.CourseAdapter;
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

public class StoreCoursesFragment extends Fragment implements CourseAdapter.OnItemClickListener {

    /**
     * Backing list handed to CourseAdapter; whether it is empty in onActivityCreated decides if a
     * first page is fetched.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar, mFooterProgressBar;
    private String mCountryCode;
    private SessionUtility mPrefs;
    /**
     * Most recently started fetch task, replaced by each loadMoreData call.
     */
    public LoadStoreCourseListTask mLoadStoreCourseListTask;
    /**
     * Offset of the page being requested: 0 for a first page, raised by 12 (the request limit) for
     * each further page, e.g. 0, then 12, then 24.
     */
    private int skip = 0;
    private String mQueryData = "";
    private int mLevel = 1;
    private String mSortDir = "-1";
    private String mSortBy = "createdDate";
    private TextView mNoItemTextLabel;
    private CourseAdapter mAdapter;
    public String mType = "courses";
    private Bundle mArgs;
    /**
     * True while the pending request is a further page; set by loadMoreData, read in onPreExecute
     * and reset in onPostExecute.
     */
    private boolean mLoadMoreFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_courses_fragment, container,
                false);
        mItemsRecyclerView = (RecyclerView) view.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) view.findViewById(R.id.no_data_text);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Store");
        mArgs = getArguments();
        // Without an ITEM_TYPE argument the type stays "courses".
        if (mArgs != null && mArgs.containsKey("ITEM_TYPE")) {
            mType = mArgs.getString("ITEM_TYPE");
        }
        mPrefs = SessionUtility.getInstance(getActivity());
        // The country code is kept only when the session says it is required; otherwise it stays
        // null and no country parameter is sent.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        String currencySymbol = mPrefs.getCurrencySymbol();
        // An empty stored symbol falls back to the currency_symbol string resource.
        if (currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mAdapter = new CourseAdapter(getActivity(), mItemsList, currencySymbol, false, this);
        mItemsRecyclerView.setAdapter(mAdapter);
        // A first page is fetched only if the backing list has no items yet.
        if (mItemsList.size() == 0) {
            loadMoreData(false);
        }
        showStoreGuide();
    }

    /**
     * Opens HomeScreenOverlayActivity only while the stored store-guide flag is true, clearing the
     * flag first so the overlay is launched once until the flag is set again.
     */
    private void showStoreGuide() {
        if (mPrefs.isUserGuideShownOnStore()) {
            mPrefs.updateUserGuideFlagForStore(false);
            Intent in = new Intent(getActivity(), HomeScreenOverlayActivity.class);
            startActivity(in);
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        Intent in = new Intent(getActivity(), StoreCourseDetailActivity.class);
        in.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        in.putExtra("ITEM_TYPE", item.getProductType());
        startActivity(in);
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @SuppressWarnings({"unchecked"})
    public class LoadStoreCourseListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            // A further page advances the offset by 12 and shows only the footer spinner; a first
            // page resets the offset to 0 and shows the full-screen spinner. This runs on the main
            // thread before doInBackground, so the request already sees the new offset.
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> param = new HashMap<>();
            param.put("type", mType);
            param.put("limit", "12");
            param.put("skip", skip + "");
            param.put("isVerticalFilters", "true");
            // queryData is always sent; an empty value is replaced by an empty JSON object, "{}".
            if (mQueryData.length() > 0) {
                param.put("queryData", mQueryData);
            } else {
                JSONObject dummy = new JSONObject();
                param.put("queryData", dummy.toString());
            }
            param.put("categoryLevel", mLevel + "");
            param.put("apiVersion", "6");
            if (mCountryCode != null) {
                param.put("country", mCountryCode);
            }
            try {
                // An IllegalStateException or IOException from the request returns null, which
                // onPostExecute turns into the error toast.
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            ArrayList<BookEntity> list = new ArrayList<>();
            // Any status other than 200 yields an empty list rather than null; a request that
            // throws returns null above so that the error toast is shown.
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject responseObj = new JSONObject(response.getResponse());
                    // Items come from the sub-home object's data array; a missing key or bad JSON
                    // is caught below and returns whatever was parsed before the failure, possibly
                    // an empty list.
                    JSONArray itemArray = responseObj.getJSONObject("sub-home").getJSONArray("data");

                    for (byte i = 0; i < itemArray.length(); i++) {
                        // Each entry is parsed with the country code, which may be null.
                        BookEntity entry = Utility.parseCourseResponse(itemArray.getJSONObject(i), mCountryCode);
                        list.add(entry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> result) {
            // All UI work is skipped once the fragment is detached, since getString needs an
            // attached fragment.
            if(isAdded() && getActivity() != null) {
                mFooterProgressBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mLoadMoreFlag = false;
                if (result != null) {
                    mAdapter.upDateEntries(result);
                    // The empty label depends on the adapter's total count after this page, so an
                    // empty further page leaves loaded items visible; the text is course-specific
                    // only when mType equals "courses", ignoring case.
                    if (mAdapter.getItemCount() == 0) {
                        if (mType.equalsIgnoreCase("courses")) {
                            mNoItemTextLabel.setText(getString(R.string.no_course_found));
                        } else {
                            mNoItemTextLabel.setText(getString(R.string.no_data_found));
                        }
                        mNoItemTextLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
                // Clears CourseAdapter's static isLoading flag after every finished request,
                // successful or not.
                if (CourseAdapter.isLoading) {
                    CourseAdapter.isLoading = false;
                }
            }
        }
    }

    @Override
    public void loadMoreData(boolean isLoadMore) {
        mLoadMoreFlag = isLoadMore;
        if (mLoadStoreCourseListTask != null) {
            // A cancelled AsyncTask never reaches onPostExecute, so a superseded request cannot
            // apply its page or change the spinners.
            mLoadStoreCourseListTask.cancel(true);
        }
        mLoadStoreCourseListTask = new LoadStoreCourseListTask();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mLoadStoreCourseListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
