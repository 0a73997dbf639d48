/*
 * Shows a two-page guide held in a ViewFlipper: the first "got it" button flips to the second
 * page, and the second one closes the activity. Countly session tracking follows onStart and
 * onStop when Utility.isCountly allows it.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

import ly.count.android.sdk.Countly;

public class CourseGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_guide);

        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.course_guide_flipper);
        Button gotItButton1 = (Button) findViewById(R.id.course_guide_got_it_button_1);
        Button gotItButton2 = (Button) findViewById(R.id.course_guide_got_it_button_2);

        gotItButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves from the first guide page to the second.
                viewFlipper.showNext();
            }
        });

        gotItButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second page's button ends the guide and returns to whatever screen launched
                // it.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu exists but has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // No items of its own are handled, so every selection goes to the superclass.
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
