/*
 * Lists the user's past transactions, loading them twelve at a time from the
 * /users/transactions/get endpoint with an AsyncTask and passing each parsed page to
 * PurchaseHistoryAdapter. mLoadMoreFlag chooses the kind of load. A first-page load resets the
 * static skip offset and shows the full-screen progress bar, while a next-page load advances skip
 * by twelve and shows the footer bar. The task parses transactions and their items in the
 * background into PURCHASE_HISTORY_LIST_NEW and returns a status string. On the UI thread,
 * onPostExecute maps that string to an adapter update, an empty-state message, a toast or a return
 * to login.
 */
package com.galridex.reader.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseHistoryAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity {

    /**
     * Offset sent as the skip parameter; it is static, so it is shared across instances, and only
     * a first-page load in onPreExecute resets it.
     */
    public static int skip = 0;

    public PurchaseHistoryAdapter mAdapter;

    private Toolbar mToolbar;

    private RecyclerView mRecyclerView;

    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;

    /**
     * PURCHASE_HISTORY_LIST is the list the adapter is built with; PURCHASE_HISTORY_LIST_NEW is
     * refilled by the task with only the latest page.
     */
    private ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST = new ArrayList<PurchaseHistoryEntity>();
    private ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST_NEW = new ArrayList<PurchaseHistoryEntity>();

    public LoadPurchaseHistoryTask mLoadPurchaseHistoryTask;

    /**
     * When true, the next task run loads the first page; onPostExecute sets it back to false, so a
     * later run fetches the next page unless it is set true again.
     */
    public boolean mLoadMoreFlag = false;

    private String mCurrencySymbol;

    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_history);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.footer_progress_bar);
        mNoContentIcon = (ImageView) findViewById(R.id.empty_list_icon);
        mNoContentMessage = (TextView) findViewById(R.id.no_purchase_message);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mCurrencySymbol = SessionUtility.getInstance(this).getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = this.getResources().getString(R.string.currency_symbol);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new PurchaseHistoryAdapter(this, PURCHASE_HISTORY_LIST);
        mRecyclerView.setAdapter(mAdapter);

        // Starts the first-page load: setting mLoadMoreFlag makes onPreExecute reset skip to 0,
        // and any earlier task is cancelled before the new one is stored.
        if (PURCHASE_HISTORY_LIST.size() == 0) {
            GalridexLogger.debug("Size:", String.valueOf(PURCHASE_HISTORY_LIST.size()));
            mLoadMoreFlag = true;
            if (mLoadPurchaseHistoryTask != null) {
                mLoadPurchaseHistoryTask.cancel(true);
            }
            mLoadPurchaseHistoryTask = new LoadPurchaseHistoryTask();
            // Runs on the shared thread pool instead of the default serial executor, so it does
            // not wait behind other AsyncTasks.
            mLoadPurchaseHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(PurchaseHistoryActivity.this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(PurchaseHistoryActivity.this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the result is not
        // applied to views after the activity is gone.
        if (mLoadPurchaseHistoryTask != null) {
            mLoadPurchaseHistoryTask.cancel(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class LoadPurchaseHistoryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadPurchaseHistoryTask", "Task onPreExecute ");
            // Example: a first-page run asks for skip 0; each later run with the flag false moves
            // to 12, then 24, always with limit 12.
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            if (Utility.isInternetConnected(PurchaseHistoryActivity.this)) {
                String endPoint = "/users/transactions/get";

                // If the request throws, response keeps this placeholder with an empty body and
                // Utility.NULL_STATUS_CODE, and the status check below decides the result.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("skip", skip + "");
                params1.put("limit", 12 + "");
                try {
                    response = ApiClient.doGetRequest(endPoint, params1, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    String responseMessage = response.getResponse();
                    // This body text marks a mismatched auth token; it is returned as is so
                    // onPostExecute can send the user to login.
                    if (responseMessage.trim().equals("Auth token do not match")) {
                        return responseMessage.trim();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(responseMessage);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Cleared first so the list holds only this page; if parsing fails
                        // partway, it keeps the entries read so far, but the result is "false".
                        PURCHASE_HISTORY_LIST_NEW.clear();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject productObject = jsonArray.getJSONObject(i);
                                PurchaseHistoryEntity purchaseHistoryEntity = new PurchaseHistoryEntity();
                                // Optional fields get defaults: NA for a missing transaction id
                                // and empty text for order id and payment mode. TXNAMOUNT,
                                // createdDate.$date and items are required, and a missing one
                                // throws JSONException, failing the whole page.
                                purchaseHistoryEntity.setTransactionId(productObject.optString("TXNID", "NA"));
                                purchaseHistoryEntity.setOrderId(productObject.optString("ORDERID", ""));
                                purchaseHistoryEntity.setPaymentMode(productObject.optString("PAYMENTMODE", ""));
                                // With a currency symbol of "$" and TXNAMOUNT 250, the stored
                                // amount is "$ 250".
                                purchaseHistoryEntity.setAmount(mCurrencySymbol + " " + productObject.getString("TXNAMOUNT"));
                                purchaseHistoryEntity.setDate(productObject.getJSONObject("createdDate").getString("$date"));
                                // promoDiscount stays unset when absent, while a missing promocode
                                // becomes NA.
                                if (productObject.has("promoDiscount")) {
                                    purchaseHistoryEntity.setPromoDiscount(productObject.getDouble("promoDiscount"));
                                }
                                if (productObject.has("promocode")) {
                                    purchaseHistoryEntity.setPromoCode(productObject.getString("promocode"));
                                } else {
                                    purchaseHistoryEntity.setPromoCode("NA");
                                }
                                ArrayList<PurchaseItemEntity> purchaseItemList = new ArrayList<PurchaseItemEntity>();
                                JSONArray purchaseItemArray = productObject.getJSONArray("items");
                                if (purchaseItemArray.length() > 0) {
                                    // Titles are joined: items titled A and B build "A, B, ",
                                    // which becomes "A, B"; this runs only for a non-empty items
                                    // array, so there are always two characters to remove. An
                                    // empty array leaves the items text and list unset.
                                    StringBuilder itemBuilder = new StringBuilder();
                                    for (int j = 0; j < purchaseItemArray.length(); j++) {
                                        PurchaseItemEntity purchaseItemEntity = new PurchaseItemEntity();
                                        JSONObject itemObject = purchaseItemArray.getJSONObject(j);
                                        itemBuilder.append(itemObject.getString("title"));
                                        itemBuilder.append(",");
                                        itemBuilder.append(" ");
                                        // Each item also needs type, id, title, quantity, price, a
                                        // numeric discount, mrp and pubProductId; only eid is
                                        // optional.
                                        purchaseItemEntity.setType(itemObject.getString("type"));
                                        purchaseItemEntity.setId(itemObject.getString("id"));
                                        purchaseItemEntity.setTitle(itemObject.getString("title"));
                                        purchaseItemEntity.setQuantity(itemObject.getString("quantity"));
                                        purchaseItemEntity.setPrice(itemObject.getString("price"));
                                        purchaseItemEntity.setDiscount(itemObject.getDouble("discount"));
                                        purchaseItemEntity.setMrp(itemObject.getString("mrp"));
                                        purchaseItemEntity.setPubProductId(itemObject.getString("pubProductId"));
                                        if (itemObject.has("eid")) {
                                            purchaseItemEntity.setEid(itemObject.getString("eid"));
                                        }
                                        purchaseItemList.add(purchaseItemEntity);
                                    }
                                    // drop the trailing ", " separator
                                    itemBuilder.setLength(itemBuilder.length() - 2);
                                    purchaseHistoryEntity.setItems(itemBuilder.toString());
                                    purchaseHistoryEntity.setPurchasedItemsList(purchaseItemList);
                                }
                                PURCHASE_HISTORY_LIST_NEW.add(purchaseHistoryEntity);
                            }
                        }
                        // An empty data array also returns "true", which onPostExecute shows as
                        // the no-data state.
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }

            // Reached when the 200 response could not be parsed as expected.
            return "false";
        }

        @Override
        protected void onPostExecute(String isSuccess) {
            super.onPostExecute(isSuccess);

            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Reset here so the next run, such as a request for more entries, advances skip
            // instead of restarting at 0.
            mLoadMoreFlag = false;


            if (isSuccess.equals("Auth token do not match")) {
                // On a mismatched auth token the user is sent to login and this screen is closed.
                this.cancel(true);
                Utility.startLoginActivity(PurchaseHistoryActivity.this);
                finish();
            } else if (isSuccess.equals("no_internet")) {
                Toast.makeText(PurchaseHistoryActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                return;
            } else if (isSuccess.equals("true") && PURCHASE_HISTORY_LIST_NEW != null) {
                if (PURCHASE_HISTORY_LIST_NEW.size() > 0) {
                    GalridexLogger.debug("Size:", String.valueOf(PURCHASE_HISTORY_LIST_NEW.size()));
                    // Only a non-empty page reaches the adapter; an empty one shows the no-data
                    // icon and message instead.
                    mAdapter.updateEntries(PURCHASE_HISTORY_LIST_NEW);
                } else {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentMessage.setText(getString(R.string.no_data_found));
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // Covers "false": a non-200 status, a request that threw, or a parse error.
                Toast.makeText(PurchaseHistoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
            // Clears the adapter's static isLoading flag after every outcome except no_internet,
            // which returned above.
            if (PurchaseHistoryAdapter.isLoading) {
                PurchaseHistoryAdapter.isLoading = false;
            }
        }
    }

}
