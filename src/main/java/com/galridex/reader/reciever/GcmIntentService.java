/*
 * Handles the intents GcmBroadcastReceiver forwards, on IntentService's single background thread.
 * When an intent carries non-empty extras, it checks the "smoochNotification" and "ll"/"message"
 * keys and then releases the wake lock the receiver took when it started the service.
 */
package com.galridex.reader.reciever;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCM Galridex";
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        // The name passed here names the IntentService worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Bundle extras = intent.getExtras();

        if (extras != null && !extras.isEmpty()) {
            if (extras.containsKey("smoochNotification") && extras.getString("smoochNotification") != null && extras.getString("smoochNotification").equals("true")) {

            } else if (extras.containsKey("ll") && !TextUtils.isEmpty(extras.getString("message"))) {
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
