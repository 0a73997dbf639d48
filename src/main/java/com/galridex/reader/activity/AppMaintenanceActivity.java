/*
 * Shows a static maintenance screen from its layout and does nothing else. Besides that, it starts
 * and stops Countly session tracking along with the activity when Utility.isCountly returns true.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

import ly.count.android.sdk.Countly;

public class AppMaintenanceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_maintenance);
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
}
