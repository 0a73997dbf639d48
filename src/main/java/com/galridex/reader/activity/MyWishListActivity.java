/*
 * Shows the wish list as a grid of courses from the wishlist/get endpoint, twelve per request, and
 * opens StoreCourseDetailActivity when an item is tapped. onCreate reads the country code and
 * currency symbol from SessionUtility, builds the CourseAdapter and starts the first load. Every
 * load goes through loadMoreData, which cancels any running LoadStoreCourseListTask and starts a
 * new one. Its onPreExecute sets the offset, doInBackground returns parsed BookEntity items or
 * null on failure, and onPostExecute hands them to the adapter. The public static sRefreshList
 * lets other code request a full reload: onResume then empties the list and loads again from
 * offset 0.
 */
package com.galridex.reader.activity;

import android.content.Intent;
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

import com.galridex.learn.reader.R;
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

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWishListActivity extends AppCompatActivity implements CourseAdapter.OnItemClickListener {

    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private CourseAdapter mAdapter;
    private int skip = 0;
    /**
     * Checked and cleared in onResume. onCreate clears it as well, so the onResume that follows
     * creation does not start a second load.
     */
    public static boolean sRefreshList = false;

    private ProgressBar mProgressBar, mFooterProgressBar;
    private boolean mLoadMoreFlag = false;
    private TextView mNoItemTextLabel;
    public LoadStoreCourseListTask mLoadStoreCourseListTask;
    /**
     * Set only when SessionUtility says a country code is required. While it is null, no country
     * parameter is sent and null is passed to Utility.parseCourseResponse.
     */
    private String mCountryCode;

    @Override
    public void onResume() {
        super.onResume();

        if (sRefreshList) {
            sRefreshList = false;
            // Empties the list given to the adapter before reloading. Passing false to
            // loadMoreData makes onPreExecute set skip to 0 as well.
            skip = 0;
            mItemsList.clear();
            loadMoreData(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the wallet transactions layout, which provides the list, progress bar, footer bar
        // and empty-label ids looked up below.
        setContentView(R.layout.activity_my_wallet_transactions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.my_wishlist));
        }

        RecyclerView recyclerView = findViewById(R.id.course_items_list);
        mProgressBar = findViewById(R.id.course_progress_bar);
        mFooterProgressBar = findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = findViewById(R.id.no_data_text);

        recyclerView.setLayoutManager(new GridLayoutManager(MyWishListActivity.this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        SessionUtility sessionUtility = SessionUtility.getInstance(this);

        if (sessionUtility.isCountryCodeRequired()) {
            mCountryCode = sessionUtility.getCountryCode();
        }

        String currency;

        String currencySymbol = sessionUtility.getCurrencySymbol();
        // An empty stored symbol falls back to the currency_symbol string resource.
        if (currencySymbol.isEmpty()) {
            currency = getResources().getString(R.string.currency_symbol);
        } else {
            currency = currencySymbol;
        }

        // The activity is passed in as the click listener, so taps on items arrive in onItemClick.
        mAdapter = new CourseAdapter(this, mItemsList, currency, false, this);
        recyclerView.setAdapter(mAdapter);

        // mItemsList is a freshly created empty field when onCreate runs, so this branch starts
        // the first page.
        if (mItemsList.size() == 0) {
            if (sRefreshList) {
                // Clearing the flag here keeps the onResume that follows onCreate from loading the
                // same page again.
                sRefreshList = false;
            }
            loadMoreData(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Utility.isCountly(this)) Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        Intent intent = new Intent(MyWishListActivity.this, StoreCourseDetailActivity.class);
        // The detail screen receives the item's web URL id and product type under these extra
        // keys.
        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        intent.putExtra("ITEM_TYPE", item.getProductType());
        startActivity(intent);
    }

    @Override
    public int getSkipCount() {
        // Returns the offset of the most recently requested page, as set by onPreExecute.
        return skip;
    }

    @Override
    public void loadMoreData(boolean isLoadMore) {
        // Stored before the task starts because onPreExecute reads it to choose the offset and the
        // progress bar.
        mLoadMoreFlag = isLoadMore;

        // this is code for getting data from server
        if (mLoadStoreCourseListTask != null) {
            // Only the newest task's result is shown, because a cancelled AsyncTask does not get
            // onPostExecute.
            mLoadStoreCourseListTask.cancel(true);
        }

        mLoadStoreCourseListTask = new LoadStoreCourseListTask();
        mLoadStoreCourseListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The result is the parsed page itself; null signals a failed request or an unparsable
     * response.
     */
    public class LoadStoreCourseListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mNoItemTextLabel.setVisibility(View.GONE);

            if (mLoadMoreFlag) {
                // For example, the first load sends skip 0, the next further page sends 12, then
                // 24.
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
        protected ArrayList<BookEntity> doInBackground(Void... voids) {
            ServiceResponse sres = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<String, String>();

            params.put("limit", "12");
            params.put("skip", skip + "");
            // The country parameter is added only when onCreate stored a country code.
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }

            // Exceptions are only logged; sres then keeps its initial NULL_STATUS_CODE value.
            try {
                sres = ApiClient.doGetRequest("wishlist/get", params, true);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            JSONArray array;
            ArrayList<BookEntity> itemsList = new ArrayList<>();

            // Only status 200 is parsed; any other status returns null.
            if (sres.getStatusCode() == 200) {
                try {
                    JSONObject mainObject = new JSONObject(sres.getResponse());
                    array = mainObject.getJSONArray("data");

                    for (byte i = 0; i < array.length(); ++i) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // Each array element becomes a BookEntity through
                        // Utility.parseCourseResponse, which also receives the country code.
                        itemsList.add(Utility.parseCourseResponse(jsonObject, mCountryCode));
                    }
                } catch (JSONException Je) {
                    Je.printStackTrace();
                    // One bad element discards the whole page, including the items parsed before
                    // it.
                    return null;
                }
            } else {
                return null;
            }
            // A failed request or malformed response arrives as null, so the error toast shows
            // instead of the empty-list label.
            return itemsList;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> aResult) {
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;

            if (aResult != null) {
                // The new page goes to CourseAdapter.upDateEntries; this method does not change
                // mItemsList itself.
                mAdapter.upDateEntries(aResult);
                // The empty label shows only when the adapter reports no items after the update.
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(getString(R.string.no_course_found));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(MyWishListActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

            // Clears the shared static loading flag after each finished request, whether it
            // succeeded or failed.
            if (CourseAdapter.isLoading) {
                CourseAdapter.isLoading = false;
            }
        }
    }
}
