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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled by user");
            }
        });
    }
}
