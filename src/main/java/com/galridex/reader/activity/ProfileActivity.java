/*
 * Hosts the profile screen and puts one fragment in the content frame: the zoomed profile fragment
 * when the IS_ZOOM extra is true, otherwise the regular one. A static reference to the latest
 * instance is kept while it lives. A static flag lets the first back press on the zoomed fragment
 * only zoom out, so a second press is needed to leave.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;
import com.galridex.reader.utility.Utility;

import ly.count.android.sdk.Countly;

public class ProfileActivity extends AppCompatActivity {

	public static final String TAG = "ProfileActivity";

	/**
	 * Static, so it is shared by every instance: it is true after a back press has called zoomOut,
	 * so the next back press leaves the screen and resets it.
	 */
	public static boolean flag = false;

	private Toolbar mToolbar;

	public ProgressDialog progressDialog;

	public FrameLayout mContentFrame;

	/**
	 * Static reference to the latest instance; it is cleared when that instance is
	 * destroyed.
	 */
	public static Activity mActivity;

	ApplicationLevel mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = ApplicationLevel.getInstance();
		setContentView(R.layout.activity_profile);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		
		mActivity=this;
		
		mApp = ApplicationLevel.getInstance();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);			
		}

		Intent zoomIntent = getIntent();
		boolean isZoom = false;
		// Without the extra, or with it false, the regular profile fragment is shown.
		if (zoomIntent.hasExtra("IS_ZOOM")) {
			isZoom = zoomIntent.getBooleanExtra("IS_ZOOM", false);
		}

		mContentFrame = (FrameLayout) findViewById(R.id.content_frame);
		if (isZoom) {
			ProfileZoomFragment fragment = new ProfileZoomFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.content_frame, fragment);
			transaction.commit();
			// The edit_profile title is set only in the zoom case; the regular case keeps the
			// toolbar's existing title.
			getSupportActionBar().setTitle(getString(R.string.edit_profile));
		} else {
			ProfileFragment fragment = new ProfileFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The tag lets other code find this fragment with findFragmentByTag.
			transaction.add(R.id.content_frame, fragment, "Profile_Fragment");
			transaction.commit();
		}

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile Screen");
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
	}



	
	  @Override
	  protected void onStart() {
	    super.onStart();
	    if(Utility.isCountly(ProfileActivity.this)) {
		    Countly.sharedInstance().onStart(this);
	    }
	  }

	  @Override
	  protected void onStop() {
		  if(Utility.isCountly(ProfileActivity.this)) {
			  Countly.sharedInstance().onStop();
		  }
	    super.onStop();
	  }

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points at this instance, so destroying an
		// older instance does not null out a newer one.
		if (mActivity == this) {
			mActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (flag) {
			flag = false;
			super.onBackPressed();
		} else if (f instanceof ProfileZoomFragment) {
			flag = true;
			((ProfileZoomFragment) f).zoomOut();
		} else {
			flag = false;
			super.onBackPressed();
		}
	}

}
