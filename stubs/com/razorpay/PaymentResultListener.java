// Stand-in for Razorpay's PaymentResultListener, as the app implements it. Not the library's code.
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String razorpayPaymentID);

    void onPaymentError(int code, String response);
}
