/*
 * Runs a CCAvenue checkout inside a WebView, then reports the outcome from JavaScript callbacks.
 * onCreate reads the order, contact and promo details from the intent and formats the amounts. It
 * then builds a checkout URL from the session values in ApplicationLevel and the order id, and
 * loads it. The page calls success, failure or cancel on the object exposed as "CCAvenue". Only
 * success goes on to PostPaymentActivity, carrying the stored fields; every callback closes this
 * screen.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

public class CcAvenueActivity extends AppCompatActivity {


    WebView webView;

    int error = 0;

    /**
     * Supplies the org id, user id and session token placed in the checkout URL.
     */
    ApplicationLevel mApp;
    String mOrderId;
    private String mCurrencySymbol = "";

    private String mOfferDiscount;

    private String mEmail = "";
    private String mPhone = "";
    private String mAmount ;

    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mFirstName = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instamojo_pay);
        webView = findViewById(R.id.webview);

        mApp = ApplicationLevel.getInstance();

        Intent intent = getIntent();
        // Missing extras come back as null. Null order data is simply left out of the URL by the
        // loop below.
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");
        // The pattern always gives two decimals, for example 12.5 becomes "12.50" and 0.0 becomes
        // ".00". Absent amounts default to 0.0.
        DecimalFormat decim = new DecimalFormat("#.00");

        mOfferDiscount = decim.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0.0));
        mAmount = decim.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
       

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Delegates to the default, which keeps redirects and links loading inside this
                // WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler httpAuthHandler, SslError error) {
                // Cancelling the handler stops the page load when the certificate check fails.
                httpAuthHandler.cancel();
            }
        });
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // With no cache and with history and cache cleared, each checkout page is fetched fresh
        // from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);

        // Exposed to page scripts as window.CCAvenue. This depends on JavaScript being enabled
        // above.
        webView.addJavascriptInterface(new JSInterface(), "CCAvenue");

        // HashMap iteration order is not fixed, so the order of query parameters can vary between
        // runs.
        Map<String, String> params = new HashMap<>();
        params.put("orgId", mApp.getOrgId());
        params.put("userId", mApp.getUserId_2());
        params.put("authToken", mApp.getSessionId());
        params.put("mobile", "mobile");
        params.put("os", "android");
        params.put("orderId", mOrderId);

        StringBuilder sb = new StringBuilder("https://portal.example/readerapi//mobile/ccavenue/checkout");
        sb.append("?").toString();
        // Entries with null values are skipped. Every appended pair ends with "&", so the URL ends
        // with a trailing ampersand.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null)
                sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }
        String url = sb.toString();

        webView.loadUrl(url);


        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "CCAvenue Payment Screen");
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
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    public class JSInterface {

        @JavascriptInterface
        public void success() {

            // The success message combines the currency symbol with the formatted amount string.
            String paymentMessage = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount) ;

            String status = "success";
            Intent intent = new Intent(CcAvenueActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("RESPONSE", status);
            intent.putExtra("MESSAGE", paymentMessage);
            intent.putExtra("PROMO_CODE", mPromoCode);
            intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
            intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            // The symbol and amount are joined, for example "$" and "12.50" give "$12.50".
            intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            intent.putExtra("EMAIL_ID", mEmail);
            intent.putExtra("FIRST_NAME", mFirstName);
            intent.putExtra("PHONE_NUMBER", mPhone);
            intent.putExtra("PAYMENT_GATEWAY", "ccavenue");
            startActivity(intent);
            // Finishing removes the payment page, so pressing back from PostPaymentActivity does
            // not return to the checkout.
            finish();
        }

        @JavascriptInterface
        public void failure() {
            // Closes the screen without starting another activity or setting a result.
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            finish();
        }
    }
}
