/*
 * Runs a hosted card-payment checkout inside a WebView. On creation it reads buyer and amount
 * details from the launching intent. A background task then posts them to the backend's checkout
 * endpoint to obtain a reference, which proceedToPay places in an auto-submitting HTML form aimed
 * at base_url. Script on the gateway page calls back into the object registered as PayUZA; its
 * complete and cancel methods start a second background task that reports to the backend, and that
 * task's verdict decides whether the activity opens the post-payment screen, shows a pending
 * dialog or just closes. Both tasks share the single progressDialog field.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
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

public class PayuZaActivity extends AppCompatActivity {
    /**
     * Order identifier from the intent; sent in the checkout request and forwarded to the
     * post-payment screen.
     */
    String mOrderId;
    /**
     * Total payable as a two-decimal string; the same text is sent as the amount to charge and
     * shown in the success message.
     */
    private String mAmount;
    /**
     * Target of the generated form, which submits the reference as a GET query parameter.
     */
    String base_url = "https://secure.payu.co.za/rpp.do";
    int error = 0;
    ApplicationLevel mApp;
    private Context mContext;
    /**
     * Shared by both tasks: each onPreExecute builds a dialog only when this is null, and each
     * onPostExecute dismisses it and sets it back to null, so the next task creates a fresh dialog
     * with its own message.
     */
    private ProgressDialog progressDialog;
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    /**
     * Formatted discount; only forwarded to the post-payment screen.
     */
    private String mOfferDiscount;
    private String mCurrencySymbol = "";
    WebView webView;
    SessionUtility session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        mContext = this;
        Intent intent = getIntent();

        // getStringExtra returns null for a missing extra, replacing the "" defaults. Android's
        // JSONObject.put drops a key whose value is null, so a missing extra is left out of the
        // checkout request rather than sent empty.
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");

        // "#.00" always writes two decimals but no leading zero: 149.5 gives "149.50", 0.5 gives
        // ".50" and a missing extra (0) gives ".00". The decimal separator follows the default
        // locale.
        DecimalFormat df = new DecimalFormat("#.00");
        mOfferDiscount = df.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0));
        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));

        mApp = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(mContext);

        // The WebView stays blank until this task succeeds and proceedToPay loads the form.
        new GeneratePayuReference().execute();

        FirebaseAnalytics mFirebaseAnalytics;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Payuza Payment Screen");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session tracking is gated by Utility.isCountly, and onStop checks the same
        // condition so start and stop calls stay paired.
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
    public void onBackPressed() {
        // Back does not leave at once. The dialog cannot be dismissed by tapping outside; "yes"
        // only finishes the activity and sends no cancel request, while "no" leaves the gateway
        // page in place.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // Generating PayU reference
    private class GeneratePayuReference extends AsyncTask<Void, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * result visible on the main thread.
         */
        String refferenceId = "";
        /**
         * Starts with NULL_STATUS_CODE so that a request that never completes falls through to the
         * "false" result.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        protected void onPreExecute() {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.initiating_payment));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Reset for each run, so a status from an earlier run cannot leak into this one.
            response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> requestParams = new HashMap<String, String>();
            JSONObject request = new JSONObject();
            try {
                request.put("alias", session.getOrgAlias());
                request.put("fname", mFirstName);
                request.put("email", mEmail);
                request.put("mobile", mPhone);
                request.put("isMobile", "true");
                request.put("orderId", mOrderId);
                request.put("orgId", mApp.getOrgId());
                request.put("totalAmount", mAmount);
            } catch (JSONException e) {
                // empty
            }

            // The whole JSON object travels as a single form parameter named "data".
            requestParams.put("data", request.toString());
            try {
                // On IOException the response keeps its null status code and the check below
                // returns "false".
                response = ApiClient.doPostRequest("payuza/checkout", requestParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                // The raw response body is used as the reference without parsing.
                refferenceId = response.getResponse();
                return "true";
            } else {
                return "false";
            }
        }

        protected void onPostExecute(String isSuccess) {
            super.onPostExecute(isSuccess);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On failure the user gets a toast and the activity closes, since there is no
            // reference to pay with.
            if (isSuccess.equals("true")) {
                proceedToPay(refferenceId);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    // Complete / Cancel PayU Payment
    private class ProcessPostPayment extends AsyncTask<String, Void, String> {
        /**
         * Chooses the endpoint suffix: "final" asks for the transaction result, while any other
         * value (here "cancel") only reports a cancellation.
         */
        String type = "";
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        public ProcessPostPayment(String type) {
            this.type = type;
        }

        protected void onPreExecute() {
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Processing...");
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> requestParams = new HashMap<String, String>();
            JSONObject object = new JSONObject();
            try {
                object.put("alias", session.getOrgAlias());
                object.put("orgId", mApp.getOrgId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestParams.put("data", object.toString());
            // The reference arrives from the page script through PayUJavaScriptInterface, not from
            // the field in GeneratePayuReference.
            requestParams.put("payuReference", params[0]);
            try {
                // IllegalStateException and IOException both leave response at its default, which
                // ends in "false".
                response = ApiClient.doPostRequest("payuza/checkout/" + type, requestParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                if (type.equals("final")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        // Mapping: successful true with state "SUCCESSFUL" returns "true";
                        // successful true with "FAILED" returns "false"; every other combination
                        // returns the state text itself. So successful false with "FAILED" returns
                        // "FAILED", and a missing state returns "", both of which reach the dialog
                        // branch in onPostExecute.
                        if (jsonObject.optBoolean("successful", false) && jsonObject.optString("transactionState").equalsIgnoreCase("SUCCESSFUL")) {
                            return "true";
                        } else if (jsonObject.optBoolean("successful", false) && jsonObject.optString("transactionState").equalsIgnoreCase("FAILED")) {
                            return "false";
                        } else {
                            return jsonObject.optString("transactionState");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON counts as a failure.
                        return "false";
                    }
                } else {
                    // For a cancel request, any 200 reply counts as a confirmed cancellation,
                    // whatever the body says.
                    return "cancel";
                }
            }
            // Any non-200 status, including the untouched default, ends here.
            return "false";
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Only the exact strings "true", "cancel" and "false" are special; any other text is a
            // transaction state still to be resolved.
            if (status.equals("true")) {
                String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
                Intent intent = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                intent.putExtra("ORDER_ID", mOrderId);
                intent.putExtra("RESPONSE", "success");
                intent.putExtra("MESSAGE", message);
                intent.putExtra("PROMO_CODE", mPromoCode);
                intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                // Symbol and amount are joined without a space, e.g. "$" and "149.50" give
                // "$149.50".
                intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
                intent.putExtra("EMAIL_ID", mEmail);
                intent.putExtra("FIRST_NAME", mFirstName);
                intent.putExtra("PHONE_NUMBER", mPhone);
                intent.putExtra("PAYMENT_GATEWAY", "payuza");
                startActivity(intent);
                finish();
            } else if (status.equals("cancel")) {
                finish();
            } else if (status.equals("false")) {
                finish();
            } else {
                // The raw transactionState string becomes the dialog title; the dialog cannot be
                // dismissed by tapping outside, and pressing Ok closes the activity.
                new AlertDialog.Builder(mContext)
                        .setTitle(status)
                        .setMessage("You will be notified, once payment status changes.")
                        .setCancelable(false)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).show();
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "NewApi"})
    private void proceedToPay(String refenceID) {
        // Load errors are ignored, a certificate error cancels that load, and link handling keeps
        // WebViewClient's default behaviour.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = webView.getSettings();
        // JavaScript is needed both for the onload auto-submit below and for gateway script to
        // call the PayUZA interface.
        settings.setJavaScriptEnabled(true);

        //add JavaScript Interface
        webView.addJavascriptInterface(new PayUJavaScriptInterface(), "PayUZA");

        // The body's onload submits the form at once, so the gateway opens without user action.
        // Both values are HTML-encoded so quotes cannot break out of the attributes, and a null
        // reference becomes an empty field.
        String postText = "<html>"
                + "<head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>"
                + "<body onload='form1.submit()'>"
                + String.format("<form id='form1' action='%s' method='%s'>", TextUtils.htmlEncode(base_url), "GET")
                + String.format("<input name='PayUReference' type='hidden' value='%s' />", TextUtils.htmlEncode(refenceID == null ? "" : refenceID))
                + "</form>" + "Redirecting to payment gateway..."
                + "</body></html>";
        // Remote Chrome debugging of the WebView is turned on only for debuggable builds on API 19
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // With a null base URL the generated page has no origin of its own; only the form's
        // absolute action URL matters.
        webView.loadDataWithBaseURL(null, postText, "text/html", "utf-8", null);
    }

    /**
     * Each call from page script creates a new ProcessPostPayment, so calling a method twice sends
     * two requests to the backend.
     */
    public class PayUJavaScriptInterface {
        @JavascriptInterface
        public void complete(String referenceId) {
            new ProcessPostPayment("final").execute(referenceId);
        }

        @JavascriptInterface
        public void cancel(String referenceId) {
            new ProcessPostPayment("cancel").execute(referenceId);
        }
    }
}
