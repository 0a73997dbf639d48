/*
 * Shows the details of one past purchase handed over in the launching Intent: its items in a
 * vertical list, its order and transaction ids, its purchase time converted from a UTC timestamp
 * to the device's zone, its amount and, when there is one, its promo code and discount. The
 * contact button opens an email addressed to the organisation's support address, with the order id
 * in the subject. When Utility.isCountly allows it, a Countly session is started and stopped as
 * the screen becomes visible and hidden.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseTransactionAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import ly.count.android.sdk.Countly;

public class PurchaseTransactionActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private PurchaseHistoryEntity mTransaction;
    private ArrayList<PurchaseItemEntity> mItems;
    private PurchaseTransactionAdapter mAdapter;
    private Button mContactUs;

    @Override
    protected void onCreate ( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_transaction);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mContactUs = (Button) findViewById(R.id.contact_us_button);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        // The caller must put a PurchaseHistoryEntity under the "Items" key. The item list, ids,
        // date and totals below are all read from it.
        mTransaction = (PurchaseHistoryEntity) intent.getSerializableExtra("Items");
        mItems = mTransaction.getPurchasedItemsList();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new PurchaseTransactionAdapter(this,mItems);
        mRecyclerView.setAdapter(mAdapter);

        TextView orderIdView = (TextView) findViewById(R.id.order_id_view);
        TextView transactionIdView = (TextView) findViewById(R.id.transaction_id_view);
        TextView dateView = (TextView) findViewById(R.id.date_view);
        TextView amountView = (TextView) findViewById(R.id.amount_view);
        TextView promoCodeView = (TextView) findViewById(R.id.promo_code_view);
        TextView promoDiscountView = (TextView) findViewById(R.id.promo_discount_view);

        orderIdView.setText(mTransaction.getOrderId());
        transactionIdView.setText(mTransaction.getTransactionId());

        // The pattern treats Z as a literal character, so setting the UTC zone is what makes the
        // parse read the stored time as UTC. Without it, the time would be read in the device's
        // own zone.
        SimpleDateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatUTC.setTimeZone(TimeZone.getTimeZone(("UTC")));
        try {
            Date purchaseUTCDate = formatUTC.parse( mTransaction.getDate() );
            // Reformats into the device's default zone as day-month-year with a 12-hour clock and
            // an AM/PM marker.
            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            newFormat.setTimeZone(TimeZone.getDefault());
            dateView.setText(newFormat.format(purchaseUTCDate));
        } catch (ParseException e) {
            // If the stored text does not match the pattern, the date view keeps its layout text
            // and the rest of the screen still fills in.
            e.printStackTrace();
        }

        amountView.setText(mTransaction.getAmount());

        // A null or zero discount hides both promo rows instead of showing empty fields. Otherwise
        // the code and the discount's Double text are shown.
        if( mTransaction.getPromoDiscount() == null || mTransaction.getPromoDiscount() == 0.0 ){
            findViewById(R.id.linear_layout5).setVisibility(View.GONE);
            findViewById(R.id.linear_layout6).setVisibility(View.GONE);
        }else {
            promoCodeView.setText(mTransaction.getPromoCode());
            promoDiscountView.setText( mTransaction.getPromoDiscount().toString() );
        }

        final String subject = "Enquiry for Order Id: "+ mTransaction.getOrderId();

        SessionUtility sessionUtility = SessionUtility.getInstance(this);
        // The support address comes from the organisation info kept in the session under
        // "supportEmailBCC". A fixed address is used when that value is empty.
        String helpEmailId = sessionUtility.getOrganizationInfoByString("supportEmailBCC");
        if (helpEmailId.length() <= 0) {
            helpEmailId = "help@support.example";
        }
        // Copied into final locals so the anonymous click listener can capture the address and the
        // subject.
        final String to = helpEmailId;

        mContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the prebuilt address and subject with an empty body through the shared
                // email helper.
                Utility.createEmailIntent(PurchaseTransactionActivity.this,to,subject,"","Complete action using");
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The Countly session runs only when Utility.isCountly allows it. onStop mirrors this and
        // calls Countly before super.onStop.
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
}
