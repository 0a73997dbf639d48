package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.GalridexLogger;

/*
 * Stand-in for the PayUmoney checkout screen (an outside billing service). It takes the order extras
 * that BillingDetailsActivity passes to every gateway screen and answers unpaid (cancelled): as the
 * other gateway screens do on a cancelled payment, it just closes, so the user is back on billing
 * and nothing is granted (the order stays unprocessed on the server).
 */
public class PayuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo_pay);
        GalridexLogger.info("PayuActivity", "PayUmoney payment of order " + getIntent().getStringExtra("ORDER_ID")
                + " (" + getIntent().getStringExtra("CURRENCY_SYMBOL")
                + getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0) + ") cancelled");
        Toast.makeText(this, getString(R.string.payment_cancelled_msg), Toast.LENGTH_LONG).show();
        finish();
    }
}
