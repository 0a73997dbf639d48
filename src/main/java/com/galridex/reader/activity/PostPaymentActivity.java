/*
 * Shows the confirmation screen after a payment. It reads the order, promo and amount extras sent
 * by the launching screen, fills in the status, order id, subtotal and support text, and clears
 * the shopping cart. The single button is labelled for the library or for courses from the
 * session's organisation settings. Its click handler compares that label to choose where to go,
 * clearing the task so the home screen becomes the new root. Fields set in onCreate are read later
 * by that handler, and Countly sessions follow onStart and onStop when Utility.isCountly allows.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import ly.count.android.sdk.Countly;

public class PostPaymentActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private Double mOfferDiscount =  0.0;
    private Double mAmount = 0.0;
    String paymentGateway = "";
    private String mCurrencySymbol ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_payment);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(mToolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.green_button_dark));
        }

        final TextView statusText = (TextView) findViewById(R.id.pos_payment_status);
        final TextView orderIdText = (TextView) findViewById(R.id.orderIdText);
        final TextView remarkText = (TextView) findViewById(R.id.payment_remark);
        final TextView subTotalText = (TextView) findViewById(R.id.subTotalText);
        final TextView thankuText = (TextView) findViewById(R.id.thanku_text);
        final Button goToLibraryButton = (Button) findViewById(R.id.go_to_library_btn);

        Intent intent = getIntent();
        String message = intent.getStringExtra("MESSAGE");
        String orderId = intent.getStringExtra("ORDER_ID");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        // The gateway screens put the amounts as "#.00" Strings, the zero-amount order as Doubles.
        mOfferDiscount = amountExtra(intent, "PROMO_DISCOUNT");
        mAmount = amountExtra(intent, "TOTAL_PAYABLE_AMOUNT");
        paymentGateway = intent.getStringExtra("PAYMENT_GATEWAY");
        String subtotal = intent.getStringExtra("SUB_TOTAL");
        String email = intent.getStringExtra("EMAIL_ID");
        String name = intent.getStringExtra("FIRST_NAME");
        String phoneNumber = intent.getStringExtra("PHONE_NUMBER");


        SessionUtility sessionUtility = SessionUtility.getInstance(this);
        mCurrencySymbol = sessionUtility.getCurrencySymbol();
        // An empty session value falls back to the app's built-in currency_symbol resource.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = this.getResources().getString(R.string.currency_symbol);
        }

        // The support address in the remark text comes from the organisation info, with a built-in
        // default when that entry is empty.
        String supportEmail = sessionUtility.getOrganizationInfoByString("supportEmailBCC");
        if (supportEmail.isEmpty()) {
            supportEmail = "care@helpdesk.example";
        }

        remarkText.setText(getString(R.string.post_payment_support_msg, supportEmail));
        getSupportActionBar().setTitle(getString(R.string.payment_successful));
        String thankuMessage = getString(R.string.payment_success_remark);

        // The button leads to the library only when the session is not a course platform and
        // neither the storeCourses nor the library-courses organisation flag is set; any one of
        // these three switches it to My Courses.
        if (!sessionUtility.isCoursePlatform() && !sessionUtility.getBooleanFromOrgByTag("storeCourses") && !sessionUtility.getBooleanFromOrgByTag("library-courses")) {
            goToLibraryButton.setText(getString(R.string.go_to_library));
        } else {
            goToLibraryButton.setText(getString(R.string.go_to_my_courses));
        }

        // Calls clearCart on the shared ShoppingCartFragment instance each time this screen is
        // created.
        ShoppingCartFragment.getInstance().clearCart();

        statusText.setText(message);
        thankuText.setText(thankuMessage);
        orderIdText.setText(orderId);
        subTotalText.setText(subtotal);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        goToLibraryButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View view) {
                // The route is chosen by comparing the button's current label with the same string
                // resources set above, so the label and these checks must stay in step; changing
                // either one alone changes where the click goes.
                if (goToLibraryButton.getText().equals(getString(R.string.go_to_library))) {
                    Intent intent = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                    // CLEAR_TASK together with NEW_TASK drops every activity in the current task,
                    // so HomeScreenActivity starts as the only screen and back cannot return into
                    // the payment flow; GO_TO_TAB picks the tab it opens on.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(PostPaymentActivity.this));
                    finish();
                    startActivity(intent);
                } else if (goToLibraryButton.getText().equals(getString(R.string.go_to_my_courses))) {
                    Intent intent = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Courses go to the fixed "My Courses" tab name instead of the per-app default
                    // tab used for the library.
                    intent.putExtra("GO_TO_TAB", "My Courses");
                    finish();
                    startActivity(intent);
                } else {
                    Intent intent = null;
                    // Picks the screen for the gateway named in PAYMENT_GATEWAY; the payumoney
                    // check is case-sensitive while the others ignore case, and an unrecognised
                    // name leaves intent null so nothing starts.
                    if (paymentGateway.equals("payumoney")) {
                        intent = new Intent(PostPaymentActivity.this, PayuActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                        intent = new Intent(PostPaymentActivity.this, PayuZaActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                        intent = new Intent(PostPaymentActivity.this, RazorPayActivity.class);
                    } else if(paymentGateway.equalsIgnoreCase("paytm")){
                        intent = new Intent(PostPaymentActivity.this, PaytmActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                        intent = new Intent(PostPaymentActivity.this, InstamojoPayActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                        intent = new Intent(PostPaymentActivity.this, PayPalActivity.class);
                    }

                    if (intent != null) {
                        intent.putExtra("paymentGateway", paymentGateway);
                    }

                    if (intent != null) {
                        intent.putExtra("EMAIL_ID", email);
                        intent.putExtra("NAME", name);
                        intent.putExtra("PHONE_NUMBER", phoneNumber);
                        intent.putExtra("PROMO_CODE", mPromoCode);
                        intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                        // Amounts go out as Doubles, a form that amountExtra also accepts when
                        // that screen returns here.
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                        intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                        intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });


        // Logs a LEVEL_START event whose ITEM_NAME labels this screen.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Post payment Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly is started only when Utility.isCountly reports it enabled; onStop checks the
        // same condition, so start and stop stay paired.
        if (Utility.isCountly(PostPaymentActivity.this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(PostPaymentActivity.this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads an extra of any type and parses its text form as a double: a String "150.00" and a
     * Double 150.0 both give 150.0, a missing key or missing extras bundle gives 0.0, and
     * non-numeric text throws NumberFormatException.
     */
    private static double amountExtra(Intent intent, String key) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        return value == null ? 0.0 : Double.parseDouble(value.toString());
    }
}
