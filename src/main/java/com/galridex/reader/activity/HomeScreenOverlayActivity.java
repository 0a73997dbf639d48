package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;

/**
 * The store guide shown once over the store on first use (StoreCoursesFragment starts it): pages in
 * a ViewFlipper, each "got it" shows the next and the last one closes the guide.
 */
public class HomeScreenOverlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen_overlay);

        final ViewFlipper guideFlipper = (ViewFlipper) findViewById(R.id.storeGuidelineFlipper);
        findViewById(R.id.storeGuideNextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideFlipper.showNext();
            }
        });
        findViewById(R.id.storeGuideDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
