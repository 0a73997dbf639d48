// Stand-in for the Razorpay checkout: no gateway is reached, so every checkout ends unpaid: the
// activity (a PaymentResultListener) is told the payment was cancelled. Not the library's code.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    public static final int PAYMENT_CANCELED = 0;

    /** Set only by tests: when not null, checkout reports a payment with this id as made. Default: unpaid. */
    public static volatile String testPaidPaymentId;

    private int mImage;

    public static void preload(Context context) {
    }

    public void setImage(int drawableRes) {
        mImage = drawableRes;
    }

    public void open(final Activity activity, JSONObject options) {
        if (!(activity instanceof PaymentResultListener)) {
            return;
        }
        final PaymentResultListener listener = (PaymentResultListener) activity;
        final String paidId = testPaidPaymentId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paidId != null) {
                    listener.onPaymentSuccess(paidId);
                } else {
                    listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled by user");
                }
            }
        });
    }
}
