/*
 * Shows the reader's guideline overlay as a ViewFlipper of pages. The first button moves to the
 * next page and the second closes the overlay. When Utility.isCountly allows it, a Countly session
 * starts and stops with the screen, and the options menu is reported as created without adding any
 * items.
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

public class ReaderScreenOverlayActivity extends AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_screen_overlay);

        final ViewFlipper guideLineFlipper = (ViewFlipper) findViewById(R.id.readerGuidelineFlipper);
        
        Button mGotItBtn=(Button)findViewById(R.id.guideLineGotItButton);
        Button mGotItBtn2=(Button)findViewById(R.id.guideLineGotItButton2);
        mGotItBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ViewFlipper.showNext wraps around to the first page after the last one.
                guideLineFlipper.showNext();

            }
        });
        
        mGotItBtn2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Finishing returns to whatever screen launched the overlay.
                ReaderScreenOverlayActivity.this.finish();
                
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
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
    
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown, but no items are added to it.
        return true;
    }

}
