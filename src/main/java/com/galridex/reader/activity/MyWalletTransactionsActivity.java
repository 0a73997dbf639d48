/*
 * Lists wallet transactions in a RecyclerView grid, fetching them twelve at a time from the
 * users/wallet/transactions/get endpoint. onCreate builds the adapter over mItemsList, registers
 * the activity as its TransactionListener and starts the first load. Every load goes through
 * loadMoreData, which replaces any running LoadTransactionsTask with a new one. The task moves
 * skip in onPreExecute and fetches and parses on a pool thread. Back on the UI thread it appends
 * the rows and switches the progress bars, the empty label or an error toast. mLoadMoreFlag
 * carries the choice between a first page and a further page from loadMoreData into onPreExecute.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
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
import com.galridex.reader.adapters.WalletTransactionAdapter;
import com.galridex.reader.entities.WalletTransactionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletTransactionsActivity extends AppCompatActivity
        implements WalletTransactionAdapter.TransactionListener {

    /**
     * Rows shown by the grid. The same list object is handed to the adapter in onCreate, and only
     * onPostExecute appends to it.
     */
    private ArrayList<WalletTransactionEntity> mItemsList = new ArrayList<>();
    private WalletTransactionAdapter mAdapter;
    /**
     * Offset sent as the skip parameter. It changes only in onPreExecute: it is reset to 0 for a
     * first page and raised by 12 for each further page, giving 0, then 12, then 24.
     */
    private int skip = 0;
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar, mFooterProgressBar;
    /**
     * Set by loadMoreData and read by the next onPreExecute to choose between the full-screen
     * spinner and the footer spinner. onPostExecute sets it back to false.
     */
    private boolean mLoadMoreFlag = false;
    private TextView mNoItemTextLabel;
    /**
     * Latest task, kept so the next loadMoreData call can cancel it.
     */
    private LoadTransactionsTask mLoadTransactionsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_wallet_transactions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.my_wallet_label));
        }

        mItemsRecyclerView = findViewById(R.id.course_items_list);
        mProgressBar = findViewById(R.id.course_progress_bar);
        mFooterProgressBar = findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = findViewById(R.id.no_data_text);

        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mAdapter = new WalletTransactionAdapter(this, this, mItemsList);
        mItemsRecyclerView.setAdapter(mAdapter);

        // Passing false makes onPreExecute reset skip to 0 and show the main progress bar.
        loadMoreData(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Countly session tracking runs only when Utility.isCountly reports it enabled. onStop
        // checks the same condition before stopping it.
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the empty options menu be displayed.
        return true;
    }

    @Override
    public int getSkipCount() {
        // Returns the offset of the most recently requested page, as set by onPreExecute.
        return skip;
    }

    @Override
    public void loadMoreData(boolean isLoadMore) {
        // Stored before the task starts because onPreExecute reads it to pick the offset and the
        // progress bar.
        mLoadMoreFlag = isLoadMore;
        // this is code for getting data from server
        if (mLoadTransactionsTask != null) {
            // Only one request runs at a time. Cancelling the earlier task stops its onPostExecute
            // from running, so its rows are never added.
            mLoadTransactionsTask.cancel(true);
        }

        mLoadTransactionsTask = new LoadTransactionsTask();
        // executeOnExecutor uses the thread pool instead of the default serial executor, so this
        // fetch does not queue behind other AsyncTasks.
        mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadTransactionsTask extends AsyncTask<Void, String, String> {

        /**
         * Filled only by doInBackground. If parsing fails partway, the rows already here are
         * dropped, because onPostExecute adds them only when the result is "true".
         */
        private final ArrayList<WalletTransactionEntity> mNewItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides an earlier empty-list message while the new page loads.
            mNoItemTextLabel.setVisibility(View.GONE);

            if (mLoadMoreFlag) {
                // onPreExecute runs on the UI thread before doInBackground, so the request below
                // reads the updated offset.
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
        protected String doInBackground(Void... voids) {
            // Starting with NULL_STATUS_CODE means sres still holds a status to check if the
            // request throws and is caught below.
            ServiceResponse sres = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // The result becomes "false" when the request or the parsing fails, so the error
            // toast is shown instead of the empty-list label.
            String result = "true";
            Map<String, String> params = new HashMap<String, String>();
            // The page size of 12 matches the step added to skip in onPreExecute.
            params.put("limit", "12");
            params.put("skip", skip + "");

            try {
                // IllegalStateException and IOException are only logged; sres then keeps its
                // initial value.
                sres = ApiClient.doGetRequest("users/wallet/transactions/get", params);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            JSONArray array;
            // Only an HTTP 200 response is parsed; any other status sets result to "false".
            if (sres.getStatusCode() == 200) {
                try {
                    JSONObject mainObject = new JSONObject(sres.getResponse());
                    // Expects a top-level object whose "data" array holds one object per
                    // transaction.
                    array = mainObject.getJSONArray("data");
                    for (byte i = 0; i < array.length(); ++i) {
                        JSONObject jsonObject = array.getJSONObject(i);

                        WalletTransactionEntity walletTransactionEntity = new WalletTransactionEntity();
                        walletTransactionEntity.setAmount(jsonObject.getLong("amount"));
                        walletTransactionEntity.setClosingBalance(jsonObject.getLong("balance"));
                        // createdDate is an object whose "$date" string is converted by
                        // Utility.stringToGalridexDate.
                        walletTransactionEntity.setDate(Utility.stringToGalridexDate(jsonObject.getJSONObject("createdDate").getString("$date")));
                        walletTransactionEntity.setTitle(jsonObject.getString("message"));

                        // Rows are collected here and moved to the list the adapter shows in
                        // onPostExecute, on the UI thread.
                        mNewItems.add(walletTransactionEntity);
                    }
                } catch (JSONException Je) {
                    Je.printStackTrace();
                    // A missing or mistyped field in any row ends the loop here.
                    result = "false";
                }
            } else {
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String aResult) {
            // Both spinners are hidden whatever the outcome.
            mFooterProgressBar.setVisibility(View.GONE);

            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;

            if (aResult.equals("true")) {
                // Appends rather than replaces, so each further page extends the rows already
                // shown.
                mItemsList.addAll(mNewItems);
                mAdapter.notifyDataSetChanged();
                // The adapter count is checked after the append, so the label appears only when
                // nothing at all is shown, for example when a first page returns an empty data
                // array.
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(getString(R.string.no_transactions_found));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(
                        MyWalletTransactionsActivity.this, getResources().getString(R.string.error_message),
                        Toast.LENGTH_LONG).show();
            }

            // Clears the static CourseAdapter.isLoading flag after every finished request, whether
            // it succeeded or failed.
            if (CourseAdapter.isLoading) {
                CourseAdapter.isLoading = false;
            }
        }
    }
}
