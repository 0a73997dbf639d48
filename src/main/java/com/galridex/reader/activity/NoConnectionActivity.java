/*
 * Offline screen with a retry button. Once the device is back online, a retry restarts the whole
 * app. It does this by scheduling the app's launcher activity through AlarmManager and then
 * killing the current process, so the app starts fresh.
 */
package com.galridex.reader.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import ly.count.android.sdk.Countly;

public class NoConnectionActivity extends AppCompatActivity {
    /**
     * Log tag for the restart failure messages below.
     */
    private static String TAG = "NoConnectionActivity";
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Button retryButton = (Button) findViewById(R.id.retry_label_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While still offline the click does nothing, and the user stays on this screen.
                if (Utility.isInternetConnected(NoConnectionActivity.this)) {
                    doRestart(NoConnectionActivity.this);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    /**
     * Builds the package's launch intent with CLEAR_TOP and wraps it in a PendingIntent with a
     * fixed request code. FLAG_CANCEL_CURRENT replaces any earlier one with that code. It then
     * sets a wall-clock alarm 100 ms ahead and ends the process. The alarm must be set before
     * System.exit, since nothing runs after it. Each missing piece (context, package manager,
     * launch intent) only logs an error, and the app keeps running.
     */
    public static void doRestart(Context c) {
        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            c.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(c, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        // RTC does not wake a sleeping device, so the relaunch fires once the
                        // device is awake.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        GalridexLogger.error(TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    GalridexLogger.error(TAG, "Was not able to restart application, PM null");
                }
            } else {
                GalridexLogger.error(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            // Any exception during the restart is logged, and the process is not killed.
            GalridexLogger.error(TAG, "Was not able to restart application");
        }
    }
}
