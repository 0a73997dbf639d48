/*
 * Opens a Razorpay checkout as soon as the screen is created, using the payer details, order id
 * and amounts passed in the launching Intent. The SDK reports back through onPaymentSuccess or
 * onPaymentError. Errors and cancellations just close the screen. On success, the payment id is
 * posted to the server's "rzp/checkout/final" path on a background task. Only an HTTP 200 reply
 * leads on to PostPaymentActivity with the order, promo and amount details; any other outcome
 * leaves this screen open with an error toast. Back presses ask for confirmation before leaving.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONException;
import org.json.JSONObject;

public class RazorPayActivity extends Activity implements PaymentResultListener {

    private String razorpayKeyId;
    private String mCurrencyCode;

    int error = 0;

    String mOrderId;

    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mOfferDiscount;
    private String mAmount;

    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";

    private String mMerchantName = "";
    private String mCurrencySymbol = "";

    String productInfo = "";
    private SessionUtility mPrefs;
    ApplicationLevel mApp;
    private TextView mProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_razor_pay);

        // Preloads the checkout's resources so that the open call in startPayment, made a few
        // lines later, has less to load.
        Checkout.preload(getApplicationContext());

        mApp = ApplicationLevel.getInstance();

        mProgressText = (TextView) findViewById(R.id.progress_text);

        Intent intent = getIntent();

        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");

        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");

        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");

        mOrderId = intent.getStringExtra("ORDER_ID");

        productInfo = intent.getStringExtra("PRODUCT_INFO");

        // The pattern always gives two decimals, so 149.5 becomes "149.50". Both strings are
        // passed on later, and mAmount is parsed again in startPayment.
        DecimalFormat df = new DecimalFormat("#.00");
        mOfferDiscount = df.format(intent.getDoubleExtra("PROMO_DISCOUNT",0.0));
        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT",0.0));

        mPrefs = SessionUtility.getInstance(this);

        // Falls back to INR when the session holds no currency code.
        mCurrencyCode  = mPrefs.getCurrencyCode();
        if (mCurrencyCode == null || mCurrencyCode.isEmpty()) {
            mCurrencyCode = "INR";
        }

        try {
            String country = mPrefs.getCountryCode();
            JSONObject orgResponse = null;

            // When the organisation uses per-country gateways and a country code is stored, the
            // key is read from countryPG.<country> in the organisation JSON; otherwise it is read
            // from the top level. A missing object or field throws a JSONException, which leaves
            // razorpayKeyId null so the fixed string below is used.
            if (mPrefs.isCountryCodeRequired() && country != null) {
                orgResponse = mPrefs.getOrgResponseJson().getJSONObject("countryPG").getJSONObject(country);
            } else {
                orgResponse = mPrefs.getOrgResponseJson();
            }
            razorpayKeyId = orgResponse.getString("razorpayKeyId");
        } catch (JSONException je) {

        }

        if (razorpayKeyId == null || razorpayKeyId.isEmpty()) {
            razorpayKeyId = "YOUR_RAZORPAY_KEY_ID";
        }

        // The checkout opens straight from onCreate, so this screen's own layout only shows behind
        // it and, after success, while the server call runs.
        startPayment();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("item_name", "Rayzor Pay Payment Screen");
        // Logs a Firebase "level_start" event tagged with this screen's name.
        mFirebaseAnalytics.logEvent("level_start", params);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop()
    {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // The dialog cannot be dismissed by tapping outside it. Yes finishes the activity without
        // setting any result; No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds the checkout options (display name, description, currency, amount, notes and prefill)
     * and opens the Razorpay form over this activity. Any exception while building or opening is
     * caught, and nothing else happens.
     */
    public void startPayment()
    {
        final Activity activity = this;

        final Checkout co = new Checkout();
        co.setImage(R.drawable.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            options.put("name", mMerchantName);
            options.put("description",productInfo);
            options.put("currency", mCurrencyCode);

            // amount is sent in the smallest currency unit
            double p = Double.parseDouble(mAmount);
            // For example, "149.50" parses to 149.5, times 100 is 14950.0, and the cast gives
            // "14950". The long cast truncates rather than rounds.
            String amount = String.valueOf((long) (p *100));
            options.put("amount", amount);

            // The app's order id and organisation id are attached to the payment as notes.
            JSONObject notes = new JSONObject();
            notes.put("orderId",mOrderId);
            notes.put("orgId",mApp.getOrgId());
            options.put("notes", notes);

            // Prefills the payer's email and phone on the checkout form.
            JSONObject prefill = new JSONObject();
            prefill.put("email", mEmail);
            prefill.put("contact", mPhone);
            options.put("prefill", prefill);
            co.open(activity, options);

        } catch (Exception e) {
        }

    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {

        onSuccess( razorpayPaymentID );
    }

    @Override
    public void onPaymentError(int code, String response) {

        // Code 0 is treated as a cancellation and every other code as a failure. Both paths
        // currently only finish the activity.
        if( code == 0 ){
            onCancel();
        }
        else {
            onFail();
        }
    }

    private void onFail(){

        finish();
    }

    private void onCancel(){

        finish();
    }

    /**
     * Confirms the payment with the server off the main thread. The progress text is changed
     * before the request and is not reset afterwards.
     */
    private void onSuccess( final String paymentId ){

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                mProgressText.setText(getString(R.string.adding_items_to_library_post_payment_msg));
            }

            @Override
            protected String doInBackground(Void... params)
            {
                // Starts with Utility.NULL_STATUS_CODE, so an IOException leaves a non-200 code
                // and the task reports "false".
                ServiceResponse resp = new ServiceResponse("",Utility.NULL_STATUS_CODE);
                Map<String, String> keyValueMap = new HashMap<String, String>();
                String path = "rzp/checkout/final";

                keyValueMap.put("paymentId", paymentId);

                try {
                    resp = ApiClient
                            .doPostRequest(path, keyValueMap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only an exact 200 counts as confirmed; any other status, including other 2xx
                // codes, is treated as failure.
                if (resp.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result.equals("true")) {
                    String msg = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
                    Intent i = new Intent(RazorPayActivity.this, PostPaymentActivity.class);
                    i.putExtra("ORDER_ID", mOrderId);
                    i.putExtra("RESPONSE", "success");
                    i.putExtra("MESSAGE", msg);
                    i.putExtra("PROMO_CODE", mPromoCode);
                    i.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    i.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    i.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    // SUB_TOTAL joins the symbol and the formatted amount directly, so "$" and
                    // "149.50" give "$149.50".
                    i.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
                    i.putExtra("EMAIL_ID", mEmail);
                    i.putExtra("FIRST_NAME", mFirstName);
                    i.putExtra("PHONE_NUMBER", mPhone);
                    i.putExtra("PAYMENT_GATEWAY", "razorpay");
                    startActivity(i);
                    // Finishes after starting the next screen, so going back from the post-payment
                    // screen does not return to this checkout.
                    RazorPayActivity.this.finish();
                } else {
                    // On failure the activity stays open with the "adding items" progress text
                    // still shown.
                    Toast.makeText(RazorPayActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

}
