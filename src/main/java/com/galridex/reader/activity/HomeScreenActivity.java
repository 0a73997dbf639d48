/*
 * Serves as the app's main screen: a navigation drawer, toolbar and tab strip around one content
 * frame whose fragment is swapped according to a tab title string. Every navigation path funnels
 * into selectItem, which records the chosen title in mCurrentIndex, and enableNavigationItem,
 * which checks the matching drawer entry. These paths are the launch intent's GO_TO_TAB extra, a
 * drawer tap, a toolbar action and a relaunch after login. That title then drives which toolbar
 * actions onPrepareOptionsMenu shows and how onResume sizes the collapsing app bar and offers
 * gallery. Static flags carry state across instances, so a login started here can make onRestart
 * finish and relaunch the screen on a chosen tab.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.batch.android.Batch;
import com.batch.android.BatchUserDataEditor;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreOffersImageAdapter;
import com.galridex.reader.fragments.AboutOrganizationFragment;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.FaqFragment;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.NoConnectionFragment;
import com.galridex.reader.fragments.OffersFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreFragmentV2;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.InputStream;
import java.util.ArrayList;

import ly.count.android.sdk.Countly;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * The tab titles below serve as the switch keys in selectItem and enableNavigationItem and as
	 * GO_TO_TAB extra values, so their text must match exactly what other screens put in those
	 * extras.
	 */
	public static final String TAG = "HomeScreenActivity";
	public static final String STORE_TAB = "Store";
	public static final String COURSE_TAB = "My Courses";
	public static final String LIBRARY_TAB = "My eBooks";
	public static final String LIBRARY_VIDEOS_TAB = "My Videos";
	public static final String LIBRARY_ASSESSMENT_TAB = "My Assessments";
	public static final String BLOGS_TAB = "Blogs";
	public static final String REFERRERS_TAB = "Refer & Earn";
	public static final String HELP_TAB = "Help & Support";
	public static final String ABOUT_TAB = "About";
	public static final String REGISTER_TAB = "Login/Register";
	public static final String LOGOUT_TAB = "Logout";
	public static final String DISCUSSION_TAB = "Discussions";
	/**
	 * Static flags survive activity re-creation. onRestart reads and clears
	 * mActivitityRestartedFlag to decide on a full relaunch. mRefreshProfilePic makes onRestart
	 * reload the avatar. mRefreshTab lets selectItem rebuild a tab even when it is already
	 * current.
	 */
	public static boolean mActivitityRestartedFlag = false;
	public static boolean mRefreshProfilePic = false;
	public static boolean mRefreshTab = false;
	/**
	 * Title of the tab whose content is shown. It is saved in onSaveInstanceState and restored in
	 * onCreate, and selectItem compares it with the requested title so that re-selecting the same
	 * tab normally does nothing.
	 */
	public String mCurrentIndex = "";
	CollapsingToolbarLayout collapsingToolbar;
	ApplicationLevel mApp;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Tab to open on launch, overwritten by the GO_TO_TAB extra and by drawer taps; onCreate
	 * null-checks it because the extra may carry null.
	 */
	private String mGoToTab = STORE_TAB;
	/**
	 * Set when a login is started from the courses or library tab, so that onRestart relaunches on
	 * that area instead of the store. It is static so the value survives until the activity
	 * restarts.
	 */
	private static boolean mGoToLibraryFlag = false;
	/**
	 * Next page index for the offers auto-swipe. It is static, so every instance shares it and it
	 * is not reset when the screen is re-created.
	 */
	private static int position;
	private int dotsCount;
	private LinearLayout pager_indicator;
	private ImageView[] dots;
	private ViewPager mOffersPager;
	private StoreOffersImageAdapter mImageAdapter;
	/**
	 * One-shot flag that makes the next onPrepareOptionsMenu show the store actions even if
	 * mCurrentIndex has moved on; onPrepareOptionsMenu clears it.
	 */
	private boolean isStoreFlag = false;
	private SessionUtility session = null;
	private ImageView mProfilePic;
	private TextView mProfileEmail;
	private TextView mProfileName;
	private String mSearchQuery = "";
    /**
     * True only when the org's androidOptions enable blogs and place them in the sidebar. When
     * false, the blog drawer entry is removed and any request for BLOGS_TAB falls back to the
     * store.
     */
    boolean hasBlogs = false;
    /**
     * Static, so the post-login message from the org settings is shown at most once per process
     * and not on every re-creation.
     */
    private static boolean msgAfterLoginFlag = false;
	private Handler swipeHandler = new Handler();

	/**
	 * Auto-advances the offers pager every 4000 ms while the adapter has more than one page. Each
	 * run requests page position, re-posts itself and increments position, wrapping back to the
	 * first page after the last. With three pages it requests pages 0, 1, 2, 0 and so on. onPause
	 * removes it.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			if (mImageAdapter.getCount() > 1) {
				if (position >= mImageAdapter.getCount())
					position = 0;
				mOffersPager.setCurrentItem(position, true);
				swipeHandler.postDelayed(this, 4000);
				position++;
			}
		}
	};
	/**
	 * Set by the first back press on the root screen and cleared by a 2000 ms delayed task, so
	 * only a second press inside that window exits.
	 */
	boolean doubleBackToExitPressedOnce = false;
	private Toolbar mToolbar;
	private TabLayout mTabLayout;
	/**
	 * Expanded app-bar height while the offers gallery is showing, computed once in onCreate from
	 * the screen size plus room for the toolbar and tab strip.
	 */
	private int galleryHeight = 0;
	private int mToolbarHeight = 0;
	private FrameLayout mOfferContainer;
	private AppBarLayout mAppBarLayout;

	/**
	 * Builds the screen in a fixed order: views and the offers pager, the launch intent's target
	 * tab, the drawer and its profile header, the org-driven drawer entries, and only then the
	 * first tab selection. That order matters because selectItem and enableNavigationItem rely on
	 * mDrawerLayout, mTabLayout and mNavigationView already being set. It ends with an app-update
	 * check and an optional one-time post-login message.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After re-creation the fragment manager restores the shown fragment on its own, so only
		// the current title is recovered here and the initial selectItem further down is skipped.
		if (savedInstanceState != null) {
			mCurrentIndex = savedInstanceState.getString("mCurrentIndex");
		}

		setContentView(R.layout.activity_home_screen);
		mApp = ApplicationLevel.getInstance();

		mToolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(mToolbar);

		session = SessionUtility.getInstance(this);

        mOfferContainer = (FrameLayout) findViewById(R.id.offer_container);
		mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
		mOffersPager = (ViewPager) findViewById(R.id.store_offers_pager);
		pager_indicator = (LinearLayout) findViewById(R.id.viewPagerCountDots);

		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;

		TypedValue typedValue = new TypedValue();
		// Resolves the theme's action bar size into pixels. If the attribute is missing,
		// mToolbarHeight stays 0 and every height below loses its toolbar share.
		if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			mToolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
		}

		// The gallery takes two thirds of the shorter screen side plus two toolbar heights for the
		// toolbar and tab strip. For a 1080-pixel-wide portrait screen with a 168-pixel toolbar
		// that is 720 + 336 = 1056 pixels. In landscape the adapter gets the height-to-width
		// ratio, for example 1080 / 1920 = 0.5625, while portrait passes 1.0.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			galleryHeight = (width * 2 / 3) + (mToolbarHeight * 2);
			mImageAdapter = new StoreOffersImageAdapter(getSupportFragmentManager(), this, 1.0f);
		} else {
			galleryHeight = (height * 2 / 3) + (mToolbarHeight * 2);
			mImageAdapter = new StoreOffersImageAdapter(getSupportFragmentManager(), this, (height * 1.0f) / width);
		}

		mOffersPager.setAdapter(mImageAdapter);

		// The dots, an off-screen limit covering every page, and the auto-swipe start only when
		// there is at least one offer. This also keeps setUiPageViewController from touching
		// dots[0] on an empty array.
		if (mImageAdapter.getCount() > 0) {
			mOffersPager.setOffscreenPageLimit(mImageAdapter.getCount());
			setUiPageViewController();
			swipeHandler.postDelayed(runnable, 4000);
		}

		mSearchQuery = "";

		Intent intent = getIntent();

		// GO_TO_TAB picks the tab to open and GO_TO_SUB_TAB is passed on to LibraryFragment as its
		// sub-tab; both keep their defaults when absent.
		if (intent.hasExtra("GO_TO_TAB"))
			mGoToTab = intent.getStringExtra("GO_TO_TAB");

		if (intent.hasExtra("GO_TO_SUB_TAB"))
			mGoToSubTab = intent.getStringExtra("GO_TO_SUB_TAB");

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mTabLayout = (TabLayout) findViewById(R.id.tabs);

		TextView version = (TextView) findViewById(R.id.version_label);
		version.setText("Version " + Utility.getAppVersion(this));
		View header = View.inflate(this, R.layout.profile, null);
		mProfilePic = (ImageView) header.findViewById(R.id.profile_pic);
		mProfileEmail = (TextView) header.findViewById(R.id.profile_email);
		mProfileName = (TextView) header.findViewById(R.id.profile_name);

		mProfileEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startProfileActivity();
			}
		});

		mProfileName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startProfileActivity();
			}
		});

		mProfilePic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (session.isLoggedIn()) startProfileActivity();
			}
		});

		// The header shows name, email and avatar only when logged in. The avatar URL carries the
		// profilePicVersion value as a query parameter, so a new version yields a different URL,
		// and Glide falls back to the default avatar drawable on error.
		if (session.isLoggedIn()) {
			mProfileName.setText(session.getUserInfoByStringKey("fname"));
			mProfileEmail.setText(session.getUseremailWithoutAlias());

			mProfileEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop_down, 0);

			String url = "https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");
			GlideApp.with(this).load(url).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.avatar).into(mProfilePic);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Rebuilds the options menu when the drawer opens and closes, so onPrepareOptionsMenu
		// re-runs against the current tab.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}

			@SuppressLint("NewApi")
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Fades the toolbar as the drawer opens: alpha runs from 1 when closed down to 0.5
				// when fully open, for example 1 - 0.6 / 2 = 0.7 at 60 percent open.
				super.onDrawerSlide(drawerView, slideOffset);
				mToolbar.setAlpha(1 - slideOffset / 2);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// syncState is deferred until the drawer layout has been processed; onPostCreate calls it
		// again.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mNavigationView = findViewById(R.id.nav_view);
		mNavigationView.addHeaderView(header);
		mNavigationView.setNavigationItemSelectedListener(this);
        
        // Reads the org's androidOptions; if that object is missing, the JSONException is logged
        // and hasBlogs stays false.
        try {
            JSONObject androidOptionsJson = session.getOrgResponseJson().getJSONObject("androidOptions");
            // The double negation reduces to this: blog is true and blogLocation equals "sidebar"
            // ignoring case. Any other combination leaves hasBlogs false.
            if (!(!androidOptionsJson.optBoolean("blog", false) || !androidOptionsJson.optString("blogLocation", "").equalsIgnoreCase("sidebar"))) {
                hasBlogs = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // A launch request for the blog tab is redirected to the store when blogs are not offered
        // in the sidebar, because createDrawerList then removes that entry.
        if ((mGoToTab != null) && mGoToTab.equalsIgnoreCase(BLOGS_TAB) && (!hasBlogs)) {
            mGoToTab = STORE_TAB;
        }

		createDrawerList();

		// Without store packages, the tab strip and offers gallery are hidden from the start;
		// onResume and selectItem may show them again per tab.
		if (!hasStorePackages()) {
			hideTabLayout();
		}

		// When saveLastOpenedTime reports failure the user sees the time error dialog, but the
		// screen still continues to load.
		if (!session.saveLastOpenedTime()) {
			Utility.alertdialog(this, getString(R.string.time_error_label), getString(R.string.time_error_message));
		}

		// On a fresh start this opens the requested tab. mGoToTab defaults to STORE_TAB, so it is
		// null only if the GO_TO_TAB extra carried null.
		if (savedInstanceState == null) {
			if (mGoToTab != null) {
				selectItem(mGoToTab);
				enableNavigationItem(mGoToTab);
			}
		}

		// Asks Play Core whether an update is available and allowed as immediate. The org setting
		// androidAppUpdateType then chooses between the app's own blocking dialog and the Play
		// immediate update flow, which starts with request code 200.
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

				// Utility.mIsForceUpdate is raised before the blocking dialog and cleared again in
				// forceUpdatePopUp when the user taps update.
				if (session.getOrganizationInfoByString("androidAppUpdateType").equals("forceUpdate")) {
					Utility.mIsForceUpdate = true;
					forceUpdatePopUp(session.getOrganizationInfoByString("androidAppUpdateMsg"));
				} else {
					try {
						appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 200);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The post-login message is delayed 1500 ms and sets msgAfterLoginFlag inside the delayed
		// task, so it is shown once per process even across later re-creations.
		if (session.isLoggedIn() && session.getBooleanFromOrgByTag("showMsgAfterLogin") && !msgAfterLoginFlag) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					msgAfterLoginFlag = true;
					showLoginAlert(session.getOrganizationInfoByString("msgAfterLogin"));
				}
			}, 1500);
		}
	}

	/**
	 * Creates one indicator dot per offer page in pager_indicator and keeps the dots in step with
	 * the pager. The listener resets every dot to unselected and then marks the dot at the
	 * selected page. The caller must ensure the adapter has at least one page, because dots[0] is
	 * marked selected right away.
	 */
	private void setUiPageViewController() {
		dotsCount = mImageAdapter.getCount();
		dots = new ImageView[dotsCount];

		for (int i = 0; i < dotsCount; i++) {
			dots[i] = new ImageView(this);
			dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(4, 0, 4, 0);

			pager_indicator.addView(dots[i], params);
		}

		dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

		mOffersPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				for (byte i = 0; i < dotsCount; i++) {
					dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
				}

				dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * Opened from the header name and email at any time, but from the avatar only when logged in.
	 */
	private void startProfileActivity() {
		Intent intent = new Intent(this, ProfileActivity.class);
		startActivity(intent);
	}

	/**
	 * Countly session tracking starts here and stops in onStop under the same Utility.isCountly
	 * check, so the two calls stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (Utility.isCountly(this)) {
			Countly.sharedInstance().onStart(this);
		}
	}

	@Override
	protected void onStop() {
		if (Utility.isCountly(this)) {
			Countly.sharedInstance().onStop();
		}

		super.onStop();
	}

	/**
	 * When mActivitityRestartedFlag is set, the screen finishes and starts itself again in a
	 * cleared new task. It lands on courses or the default library tab if mGoToLibraryFlag was
	 * set, and on the store otherwise. Both static flags are cleared first, so the relaunched
	 * instance does not repeat this branch. Without the flag, it only reloads the avatar when
	 * mRefreshProfilePic asks for it.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onRestart() {
		super.onRestart();

		if (mActivitityRestartedFlag) {
			Utility.mRestartHomeScreen = false;
			mActivitityRestartedFlag = false;
			finish();
			Intent intent = new Intent(this, HomeScreenActivity.class);
			if (mGoToLibraryFlag) {
				mGoToLibraryFlag = false;
				if (session.hasCourseSupport()) {
					intent.putExtra("GO_TO_TAB", COURSE_TAB);
				} else {
					intent.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(this));
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent.putExtra("GO_TO_TAB", STORE_TAB);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			startActivity(intent);
		} else {
			if (mRefreshProfilePic && session.isLoggedIn()) {
				mRefreshProfilePic = false;

				String url = "https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");
				GlideApp.with(this).load(url).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.avatar).into(mProfilePic);
			}
		}

	}

	/**
	 * Saves only the current title; onCreate reads it back under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("mCurrentIndex", mCurrentIndex);
	}

	/**
	 * Clears any library search, refreshes the menu and the drawer check for mCurrentIndex, and
	 * refreshes the header text when logged in. It then lays out the app bar for the current tab.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mSearchQuery = "";

		invalidateOptionsMenu();
		enableNavigationItem(mCurrentIndex);

		if (session.isLoggedIn()) {
			mProfileName.setText(session.getUserInfoByStringKey("fname"));
			mProfileEmail.setText(session.getUseremailWithoutAlias());
		}

		// The store shows its tab strip only when it has more than one tab; otherwise it shows the
		// offers-only gallery or nothing. Courses, about, referral and a logged-out discussions
		// tab hide the strip, and every other title shows the plain tab strip.
		if (mCurrentIndex.equals(STORE_TAB)) {
			if (mTabLayout.getTabCount() > 1) {
				showStoreTabLayout();
			} else {
				hideStoreTabLayout();
			}
		} else if (mCurrentIndex.equals(COURSE_TAB) || mCurrentIndex.equals(ABOUT_TAB) || mCurrentIndex.equals(REFERRERS_TAB) || (mCurrentIndex.equals(DISCUSSION_TAB) && !session.isLoggedIn())) {
			hideTabLayout();
		} else {
			showTabLayout();
		}

	}

	/**
	 * Inflates the store action menu and wires its two action views. The notification bell badge
	 * uses the session's unread count and the cart badge uses the cart fragment's item count; both
	 * badges are hidden at zero. Per-tab visibility is left to onPrepareOptionsMenu.
	 */
	@SuppressLint({"NewApi", "InflateParams"})
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.store_actionbar_menu, menu);

		final View notificationAction = menu.findItem(R.id.app_notification).getActionView();
		final TextView txtViewCount = (TextView) notificationAction.findViewById(R.id.txtCount);
		int userNotificationCount = session.getUserNotificationCount();
		if (userNotificationCount > 0) {
			txtViewCount.setVisibility(View.VISIBLE);
			txtViewCount.setText(String.format("%d", userNotificationCount));
		} else {
			txtViewCount.setVisibility(View.GONE);
		}

		notificationAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a logged-in user, opening notifications resets the stored count and hides
				// the badge at once. A logged-out user instead gets the login prompt tagged with
				// STORE_TAB.
				if (session.isLoggedIn()) {
					session.setUserNotificationCount();
					txtViewCount.setVisibility(View.GONE);
					Intent intent = new Intent(HomeScreenActivity.this, NotificationActivity.class);
					startActivity(intent);
				} else {
					HomeScreenActivity.this.showLoginAlert(getString(R.string.login_notification_alert), STORE_TAB);
				}
			}
		});

		final View cartAction = menu.findItem(R.id.store_cart_item).getActionView();
		final TextView txtViewCartCount = (TextView) cartAction.findViewById(R.id.txtCount);
		int cartCount = ShoppingCartFragment.getInstance().getCartItems().size();
		if (cartCount > 0) {
			txtViewCartCount.setVisibility(View.VISIBLE);
			txtViewCartCount.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
		} else {
			txtViewCartCount.setVisibility(View.GONE);
		}

		cartAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty cart shows a toast instead of opening the cart dialog.
				ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
				if (cartFragment.isCartEmpty()) {
					Toast.makeText(HomeScreenActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
				} else {
					cartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
				}
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows only the actions that fit the current tab. The store, or a pending isStoreFlag, gets
	 * cart, search, library shortcut and notifications. The eBook tab gets coupon, search and
	 * notifications, while courses get coupon, notifications and archived courses. Videos and
	 * assessments get coupon and notifications, discussions get notifications only, and any other
	 * tab hides them all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returns early when the menu has not yet been inflated with the store items, since every
		// findItem below would return null.
		if (menu.findItem(R.id.store_cart_item) == null) {
			return super.onPrepareOptionsMenu(menu);
		}

		if (mCurrentIndex.equals(STORE_TAB) || isStoreFlag) {
			isStoreFlag = false;
			menu.findItem(R.id.store_cart_item).setVisible(true);
			menu.findItem(R.id.library_coupon_item).setVisible(false);
			menu.findItem(R.id.store_search).setVisible(true);
			menu.findItem(R.id.go_to_library).setVisible(true);
			menu.findItem(R.id.app_notification).setVisible(true);
			menu.findItem(R.id.go_to_archive_courses).setVisible(false);
		} else if (mCurrentIndex.equals(LIBRARY_TAB)) {
			menu.findItem(R.id.store_cart_item).setVisible(false);
			menu.findItem(R.id.library_coupon_item).setVisible(true);
			menu.findItem(R.id.go_to_library).setVisible(false);
			menu.findItem(R.id.app_notification).setVisible(true);
			menu.findItem(R.id.store_search).setVisible(true);
			menu.findItem(R.id.go_to_archive_courses).setVisible(false);
		} else if (mCurrentIndex.equals(COURSE_TAB)) {
			menu.findItem(R.id.store_cart_item).setVisible(false);
			menu.findItem(R.id.library_coupon_item).setVisible(true);
			menu.findItem(R.id.go_to_library).setVisible(false);
			menu.findItem(R.id.app_notification).setVisible(true);
			menu.findItem(R.id.store_search).setVisible(false);
			menu.findItem(R.id.go_to_archive_courses).setVisible(true);
		} else if (mCurrentIndex.equals(LIBRARY_VIDEOS_TAB) || mCurrentIndex.equals(LIBRARY_ASSESSMENT_TAB)) {
			menu.findItem(R.id.store_cart_item).setVisible(false);
			menu.findItem(R.id.library_coupon_item).setVisible(true);
			menu.findItem(R.id.go_to_library).setVisible(false);
			menu.findItem(R.id.app_notification).setVisible(true);
			menu.findItem(R.id.store_search).setVisible(false);
			menu.findItem(R.id.go_to_archive_courses).setVisible(false);
		} else if (mCurrentIndex.equals(DISCUSSION_TAB)) {
			menu.findItem(R.id.go_to_archive_courses).setVisible(false);
			menu.findItem(R.id.store_cart_item).setVisible(false);
			menu.findItem(R.id.library_coupon_item).setVisible(false);
			menu.findItem(R.id.go_to_library).setVisible(false);
			menu.findItem(R.id.app_notification).setVisible(true);
			menu.findItem(R.id.store_search).setVisible(false);
		} else {
			menu.findItem(R.id.go_to_archive_courses).setVisible(false);
			menu.findItem(R.id.store_cart_item).setVisible(false);
			menu.findItem(R.id.library_coupon_item).setVisible(false);
			menu.findItem(R.id.go_to_library).setVisible(false);
			menu.findItem(R.id.app_notification).setVisible(false);
			menu.findItem(R.id.store_search).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Public entry for a tab switch that also refreshes the toolbar actions and the drawer check.
	 */
	public void selectItemWithInvalidateOptionsMenu(String mTitle) {
		selectItem(mTitle);
		invalidateOptionsMenu();
		enableNavigationItem(mTitle);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle consumes the hamburger tap first.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int id = item.getItemId();

		if (id == com.razorpay.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == R.id.library_coupon_item) {

			if (session.isLoggedIn()) {
				Intent i = new Intent(this, RedeemCouponActivity.class);
				startActivity(i);
			} else {
				HomeScreenActivity.this.showLoginAlert(getString(R.string.login_access_code_alert), LIBRARY_TAB);
			}
			return true;
		} else if (id == R.id.go_to_library) {
			if (session.getBooleanFromOrgByTag("library-courses")) selectItemWithInvalidateOptionsMenu(COURSE_TAB);
			else selectItemWithInvalidateOptionsMenu(Utility.getDefaultLibraryTab(this));
			return true;
		} else if (id == R.id.go_to_archive_courses) {
			Intent intent = new Intent(this, ArchiveCoursesActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.store_search) {
			if (mCurrentIndex.equals(LIBRARY_TAB)) {
				showSearchBox();
			} else {
				Intent intent = new Intent(HomeScreenActivity.this, SearchActivity.class);
				startActivity(intent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps the tapped drawer entry to a tab title; an unknown id leaves mGoToTab unchanged, so the
	 * previously requested tab is selected again. The login/logout entry always maps to
	 * REGISTER_TAB, and selectItem then decides by session state.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id == R.id.nav_store) {
			mGoToTab = STORE_TAB;

		} else if (id == R.id.nav_my_courses) {
			mGoToTab = COURSE_TAB;

		} else if (id == R.id.nav_my_books) {
			mGoToTab = LIBRARY_TAB;
		} else if (id == R.id.nav_my_videos) {
			mGoToTab = LIBRARY_VIDEOS_TAB;
		} else if (id == R.id.nav_my_assessments) {
			mGoToTab = LIBRARY_ASSESSMENT_TAB;
		} else if (id == R.id.nav_news) {
			mGoToTab = BLOGS_TAB;

		} else if (id == R.id.nav_reffer_n_earn) {
			mGoToTab = REFERRERS_TAB;
		} else if (id == R.id.nav_help) {
			mGoToTab = HELP_TAB;
		} else if (id == R.id.nav_login_logout) {
			mGoToTab = REGISTER_TAB;
		} else if (id == R.id.nav_about) {
			mGoToTab = ABOUT_TAB;
		} else if (id == R.id.nav_discussion) {
			mGoToTab = DISCUSSION_TAB;
		}

		selectItem(mGoToTab);
		enableNavigationItem(mGoToTab);

		return true;
	}

	/**
	 * Stops the offers auto-swipe while the screen is not in the foreground. onCreate is the only
	 * place that posts it, so it does not restart when the screen returns.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (swipeHandler != null)
			swipeHandler.removeCallbacks(runnable);
	}

	private NavigationView mNavigationView;

	/**
	 * Reduces the header to the toolbar only: the tab strip and offers gallery are gone and the
	 * app bar wraps its content.
	 */
	public void hideTabLayout() {
		mTabLayout.setVisibility(View.GONE);
		mOfferContainer.setVisibility(View.GONE);
		mAppBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Store layout without tabs. If offers exist, the gallery stays visible below a toolbar-height
	 * top margin. The app bar is then galleryHeight minus one toolbar height, 1056 - 168 = 888
	 * pixels in the onCreate example, since no tab strip needs room. Without offers it falls back
	 * to hideTabLayout.
	 */
	public void hideStoreTabLayout() {
		if (Utility.hasOfersImages(session)) {
			mTabLayout.setVisibility(View.GONE);
			mOfferContainer.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams offerLayoutParams = (FrameLayout.LayoutParams) mOfferContainer.getLayoutParams();
			offerLayoutParams.setMargins(0, mToolbarHeight, 0, 0);
			mOfferContainer.setLayoutParams(offerLayoutParams);

			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
			collapsingToolbar.setLayoutParams(params);
			mAppBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, galleryHeight - mToolbarHeight));
		} else {
			hideTabLayout();
		}
	}

	/**
	 * Store layout with tabs. With offers, the app bar gets the full galleryHeight and scrolls
	 * away until collapsed. Without offers it is two toolbar heights for toolbar plus tab strip,
	 * and the enter-always flag brings it back on any upward scroll.
	 */
	private void showStoreTabLayout() {
		mTabLayout.setVisibility(View.VISIBLE);
		if (Utility.hasOfersImages(session)) {
			mOfferContainer.setVisibility(View.VISIBLE);
			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
			collapsingToolbar.setLayoutParams(params);

			mAppBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, galleryHeight));
		} else {
			mOfferContainer.setVisibility(View.GONE);
			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
			collapsingToolbar.setLayoutParams(params);
			mAppBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, mToolbarHeight * 2));
		}
	}

	/**
	 * Plain tab-strip layout used by library, blogs, help and logged-in discussions. It has no
	 * gallery and an app bar two toolbar heights tall that scrolls away and returns on any upward
	 * scroll.
	 */
	private void showTabLayout() {
		mTabLayout.setVisibility(View.VISIBLE);
		mOfferContainer.setVisibility(View.GONE);
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
		collapsingToolbar.setLayoutParams(params);

		mAppBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, mToolbarHeight * 2));
	}

	/**
	 * A course-capable org keeps the store entry when storeCourses is set or when it is a course
	 * platform.
	 */
	private boolean hasStoreCourses() {
		return session.getBooleanFromOrgByTag("storeCourses") || session.isCoursePlatform();
	}

	private boolean hasStorePackages() {
		return session.getBooleanFromOrgByTag("storePackages");
	}

	/**
	 * Unchecks the listed drawer entries and then checks the one for the given title. Titles
	 * without a case below, such as the videos or login titles, leave every listed entry
	 * unchecked. An unavailable blog tab is shown as the store. Each lookup is null-checked
	 * because createDrawerList removes entries the org does not offer.
	 */
	public void enableNavigationItem(String mItemTitle) {

		if (mNavigationView == null) {
			return;
		}

		if (mItemTitle.equalsIgnoreCase(BLOGS_TAB) && (!hasBlogs)) {
			mItemTitle = STORE_TAB;
		}

		Menu navigationMenu = mNavigationView.getMenu();

		if (navigationMenu == null) {
			return;
		}

		if (navigationMenu.findItem(R.id.nav_my_books) != null) {
			navigationMenu.findItem(R.id.nav_my_books).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_my_videos) != null) {
			navigationMenu.findItem(R.id.nav_my_videos).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_my_courses) != null) {
			navigationMenu.findItem(R.id.nav_my_courses).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_store) != null) {
			navigationMenu.findItem(R.id.nav_store).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_my_assessments) != null) {
			navigationMenu.findItem(R.id.nav_my_assessments).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_news) != null) {
			navigationMenu.findItem(R.id.nav_news).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_about) != null) {
			navigationMenu.findItem(R.id.nav_about).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_discussion) != null) {
			navigationMenu.findItem(R.id.nav_discussion).setChecked(false);
		}

		if (navigationMenu.findItem(R.id.nav_help) != null) {
			navigationMenu.findItem(R.id.nav_help).setChecked(false);
		}

		switch (mItemTitle) {
			case STORE_TAB:
				if (navigationMenu.findItem(R.id.nav_store) != null) {
					navigationMenu.findItem(R.id.nav_store).setChecked(true);
				}
				break;
			case LIBRARY_TAB:
				if (navigationMenu.findItem(R.id.nav_my_books) != null) {
					navigationMenu.findItem(R.id.nav_my_books).setChecked(true);
				}
				break;
			case LIBRARY_ASSESSMENT_TAB:
				if (navigationMenu.findItem(R.id.nav_my_assessments) != null) {
					navigationMenu.findItem(R.id.nav_my_assessments).setChecked(true);
				}
				break;
			case COURSE_TAB:
				if (navigationMenu.findItem(R.id.nav_my_courses) != null) {
					navigationMenu.findItem(R.id.nav_my_courses).setChecked(true);
				}
				break;
			case BLOGS_TAB:
				if (navigationMenu.findItem(R.id.nav_news) != null) {
					navigationMenu.findItem(R.id.nav_news).setChecked(true);
				}
				break;
			case HELP_TAB:
				if (navigationMenu.findItem(R.id.nav_help) != null) {
					navigationMenu.findItem(R.id.nav_help).setChecked(true);
				}
				break;
			case REFERRERS_TAB:
				if (navigationMenu.findItem(R.id.nav_reffer_n_earn) != null) {
					navigationMenu.findItem(R.id.nav_reffer_n_earn).setChecked(true);
				}
				break;
			case ABOUT_TAB:
				if (navigationMenu.findItem(R.id.nav_about) != null) {
					navigationMenu.findItem(R.id.nav_about).setChecked(true);
				}
				break;
			case DISCUSSION_TAB:
				if (navigationMenu.findItem(R.id.nav_discussion) != null) {
					navigationMenu.findItem(R.id.nav_discussion).setChecked(true);
				}
				break;
		}
	}

	/**
	 * Trims the drawer to what the org and session allow. It runs once in onCreate, so titles and
	 * session-based removals hold until the screen is re-created. The store entry stays for
	 * course-capable orgs that sell courses, and otherwise only for publisher stores.
	 */
	private void createDrawerList() {

		if (session.hasCourseSupport()) {
			if (!hasStoreCourses()) {
				mNavigationView.getMenu().removeItem(R.id.nav_store);
			}
		} else {
			if (!session.isPublisherStore()) {
				mNavigationView.getMenu().removeItem(R.id.nav_store);
			}
		}

		SubMenu libsubMenu = mNavigationView.getMenu().findItem(R.id.nav_library).getSubMenu();

		// A library sub-entry survives only when its org value equals the string true exactly; any
		// other value removes it.
		if (!session.getOrganizationInfoByString("library-books").equals("true")) {
			libsubMenu.removeItem(R.id.nav_my_books);
		}

		if (!session.getOrganizationInfoByString("library-assessments").equals("true")) {
			libsubMenu.removeItem(R.id.nav_my_assessments);
		}

		if (!session.getOrganizationInfoByString("library-videos").equals("true")) {
			libsubMenu.removeItem(R.id.nav_my_videos);
		}

		if (!session.getOrganizationInfoByString("library-courses").equals("true")) {
			libsubMenu.removeItem(R.id.nav_my_courses);
		}

		if (!hasBlogs) {
			mNavigationView.getMenu().removeItem(R.id.nav_news);
		}

		// The referral entry needs both referral marketing and a logged-in user.
		if (!session.isReferralMarketing() || !session.isLoggedIn()) {
			mNavigationView.getMenu().removeItem(R.id.nav_reffer_n_earn);
		}

		if (session.isLoggedIn()) {
			mNavigationView.getMenu().findItem(R.id.nav_login_logout).setTitle("Logout");
		} else {
			mNavigationView.getMenu().findItem(R.id.nav_login_logout).setTitle("Login/Register");
		}

		String packageName = getResources().getString(R.string.packageName);

		// Discussions stay for logged-in users of orgs with the discussion flag. They also stay
		// for any user when the packageName resource contains a fixed substring, which matches the
		// logged-out discussion handling in selectItem and onResume.
		if ((session.isLoggedIn() && session.getBooleanFromOrgByTag("discussion"))||packageName.contains("suraasa")) {
			mNavigationView.getMenu().findItem(R.id.nav_discussion).setVisible(true);
		} else {
			mNavigationView.getMenu().removeItem(R.id.nav_discussion);
		}

		// The login/logout entry opens a login screen or a logout flow rather than a tab, so it is
		// never left checked.
		mNavigationView.getMenu().findItem(R.id.nav_login_logout).setCheckable(false);
	}

	/**
	 * Central tab switch. Each case chooses between the tab's fragment, a login prompt for a
	 * logged-out user, and NoConnectionFragment when offline. Most cases do nothing if the tab is
	 * already current, unless mRefreshTab is set. The flag is cleared after every call, and the
	 * drawer and soft keyboard are always closed at the end.
	 */
	public void selectItem(String mItemTitle) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		switch (mItemTitle) {
			case STORE_TAB:
				// Re-opening the store while it is current does nothing unless mRefreshTab is set.
				// When offline, the no-connection fragment receives STORE_TAB as its TAB_TITLE
				// argument.
				if (!mCurrentIndex.equals(mItemTitle) || mRefreshTab) {
					mCurrentIndex = mItemTitle;

					if (Utility.isInternetConnected(this)) {
						StoreFragmentV2 storeFragment = new StoreFragmentV2();
						ft.replace(R.id.content_frame, storeFragment);
						ft.commit();

						showStoreTabLayout();
					} else {
						hideTabLayout();
						Fragment noConnectionFragment = new NoConnectionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", STORE_TAB);
						noConnectionFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, noConnectionFragment);
						ft.commit();
					}
				}
				break;
			// Courses have no same-tab guard, so selecting them always builds a new
			// MyCoursesFragment. A logged-out user who is online is prompted to log in, and one
			// who is offline gets the no-connection fragment.
			case COURSE_TAB:
				if (session.isLoggedIn()) {
					hideTabLayout();
					mGoToLibraryFlag = false;
					mCurrentIndex = mItemTitle;
					MyCoursesFragment myCoursesFragment = new MyCoursesFragment();
					ft.replace(R.id.content_frame, myCoursesFragment);
					ft.commit();
				} else if (Utility.isInternetConnected(this)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
					showLoginAlert(getString(R.string.login_my_course_alert), COURSE_TAB);
				} else {
					hideTabLayout();
					Fragment noConnectionFragment = new NoConnectionFragment();
					Bundle bundle = new Bundle();
					bundle.putString("TAB_TITLE", mItemTitle);
					noConnectionFragment.setArguments(bundle);
					ft.replace(R.id.content_frame, noConnectionFragment);
					ft.commit();
				}
				break;
			// Videos open a separate category activity at level 0 with an empty query and an empty
			// breadcrumb list. mCurrentIndex is left unchanged, so onResume and the toolbar still
			// act on the previous tab. A logged-out prompt is tagged as the library tab.
			case LIBRARY_VIDEOS_TAB:
				if (session.isLoggedIn()) {
					showTabLayout();
					mGoToLibraryFlag = false;
					Intent videoCategoryIntent = new Intent(this, LibraryVideoCategoryActivity.class);
					videoCategoryIntent.putExtra("ITEM_TITLE", mItemTitle);
					videoCategoryIntent.putExtra("QUERY_DATA", "");
					videoCategoryIntent.putExtra("ITEM_LEVEL", 0);
					videoCategoryIntent.putExtra("BREAD_CRUM", new ArrayList<>());
					startActivity(videoCategoryIntent);
				} else if (Utility.isInternetConnected(this)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
					showLoginAlert(getString(R.string.login_my_library_alert), LIBRARY_TAB);
				} else {
					hideTabLayout();
					Fragment noConnectionFragment = new NoConnectionFragment();
					Bundle bundle = new Bundle();
					bundle.putString("TAB_TITLE", mItemTitle);
					noConnectionFragment.setArguments(bundle);
					ft.replace(R.id.content_frame, noConnectionFragment);
					ft.commit();
				}
				break;
			case LIBRARY_TAB:
			case LIBRARY_ASSESSMENT_TAB:
				// eBooks and assessments share LibraryFragment, which receives the title, the
				// launch sub-tab and the current search query as arguments.
				if (!mCurrentIndex.equals(mItemTitle) || mRefreshTab) {
					if (session.isLoggedIn()) {
						showTabLayout();
						mGoToLibraryFlag = false;
						mCurrentIndex = mItemTitle;
						LibraryFragment libraryFragment = new LibraryFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", mItemTitle);
						bundle.putString("SUB_TAB_TITLE", mGoToSubTab);
						bundle.putString("SEARCH_QUERY", mSearchQuery);
						libraryFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, libraryFragment);
						ft.commit();
					} else if (Utility.isInternetConnected(this)) {
						mDrawerLayout.closeDrawer(GravityCompat.START);
						showLoginAlert(getString(R.string.login_my_library_alert), LIBRARY_TAB);
					} else {
						hideTabLayout();
						Fragment noConnectionFragment = new NoConnectionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", mItemTitle);
						noConnectionFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, noConnectionFragment);
						ft.commit();
					}

				}
				break;
			// Blogs show the tab strip before the same-tab guard, so re-selecting blogs still
			// resets the header layout; when offline the strip is hidden again.
			case BLOGS_TAB:
				showTabLayout();
				if (!mCurrentIndex.equals(mItemTitle) || mRefreshTab) {
					mCurrentIndex = mItemTitle;
					if (Utility.isInternetConnected(this)) {
						// An org with RSS feeds (rssFields) gets the news tabs, others the blog list.
						Fragment blogContainerFragment = session.getOrganizationInfoByString("rssFields").isEmpty()
								? new BlogContainerFragment() : new com.galridex.reader.fragments.NewsFragment();
						Bundle bundle = new Bundle();
						bundle.putBoolean("IS_FROM_HOME", true);
						blogContainerFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, blogContainerFragment);
						ft.commit();
					} else {
						hideTabLayout();
						Fragment noConnectionFragment = new NoConnectionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", BLOGS_TAB);
						noConnectionFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, noConnectionFragment);
						ft.commit();
					}
				}
				break;
			// Help ignores mRefreshTab, so it is rebuilt only when another tab was current.
			case HELP_TAB:
				showTabLayout();
				if (!mCurrentIndex.equals(mItemTitle)) {
					mCurrentIndex = mItemTitle;
					if (Utility.isInternetConnected(this)) {
						FaqFragment fragment = new FaqFragment();
						ft.replace(R.id.content_frame, fragment);
						ft.commit();
					} else {
						hideTabLayout();
						Fragment noConnectionFragment = new NoConnectionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", HELP_TAB);
						noConnectionFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, noConnectionFragment);
						ft.commit();
					}
				}
				break;
			case ABOUT_TAB:
				hideTabLayout();
				if (!mCurrentIndex.equals(mItemTitle) || mRefreshTab) {
					mCurrentIndex = mItemTitle;
					if (Utility.isInternetConnected(this)) {
						AboutOrganizationFragment fragment = new AboutOrganizationFragment();
						ft.replace(R.id.content_frame, fragment);
						ft.commit();
					} else {
						Fragment noConnectionFragment = new NoConnectionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", ABOUT_TAB);
						noConnectionFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, noConnectionFragment);
						ft.commit();
					}

				}
				break;
			case REFERRERS_TAB:
				hideTabLayout();
				if (!mCurrentIndex.equals(mItemTitle) || mRefreshTab) {
					mCurrentIndex = mItemTitle;
					if (Utility.isInternetConnected(this)) {
						OffersFragment fragment = new OffersFragment();
						ft.replace(R.id.content_frame, fragment);
						ft.commit();
					} else {
						hideTabLayout();
						Fragment noConnectionFragment = new NoConnectionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", REFERRERS_TAB);
						noConnectionFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, noConnectionFragment);
						ft.commit();
					}
				}
				break;
			// Logout and login share one entry. A logged-in user is logged out at once, or after
			// the org's confirmation message when showMsgBeforeLogout is set. Otherwise the login
			// screen opens with Utility.mRestartHomeScreen raised, and, when coming from the
			// store, isStoreFlag is set for the next menu pass.
			case LOGOUT_TAB:
			case REGISTER_TAB:
				mDrawerLayout.closeDrawer(GravityCompat.START);
				if (session.isLoggedIn()) {
					if (!session.getBooleanFromOrgByTag("showMsgBeforeLogout")) {
						performLogout();
					} else {
						showLogoutAlert(session.getOrganizationInfoByString("msgBeforeLogout"));
					}
				} else {
					if (mCurrentIndex.equals(STORE_TAB)) {
						isStoreFlag = true;
					}
					Utility.mRestartHomeScreen = true;

					Intent loginIntent = new Intent(this, LoginScreenActivity.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					loginIntent.putExtra("IS_CART_READY", "false");
					startActivity(loginIntent);
				}
				break;
			case DISCUSSION_TAB:
				String packageName = getResources().getString(R.string.packageName);
				if (!mCurrentIndex.equals(mItemTitle) || mRefreshTab) {
					if (Utility.isInternetConnected(this)) {
						if (session.isLoggedIn() || packageName.contains("suraasa")) {
							mCurrentIndex = mItemTitle;
							if (session.isLoggedIn()) {
								showTabLayout();
							} else {
								hideTabLayout();
							}
							DiscussionFeedFragment discussionFeedFragment = new DiscussionFeedFragment();
							ft.replace(R.id.content_frame, discussionFeedFragment);
							ft.commit();
						} else {
							mDrawerLayout.closeDrawer(GravityCompat.START);
							showLoginAlert(getString(R.string.login_discussion_alert), DISCUSSION_TAB);
						}

					} else {
						mCurrentIndex = mItemTitle;
						hideTabLayout();
						Fragment noConnectionFragment = new NoConnectionFragment();
						Bundle bundle = new Bundle();
						bundle.putString("TAB_TITLE", mItemTitle);
						noConnectionFragment.setArguments(bundle);
						ft.replace(R.id.content_frame, noConnectionFragment);
						ft.commit();
					}
				}
				break;
		}

		// Clearing the flag here makes mRefreshTab a one-call override, whichever case ran.
		mRefreshTab = false;

		mDrawerLayout.closeDrawer(GravityCompat.START);

		// Hides the soft keyboard of whichever view currently has focus.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Clears the stored course validity, the Batch user identifier and both static restart flags,
	 * then finishes the screen. After that it blanks the header, empties the cart and finally logs
	 * the session out. finish only schedules teardown, so the statements after it still run.
	 */
	private void performLogout() {
		session.clearCourseValidityJson();
		BatchUserDataEditor editor = Batch.User.editor();
		editor.setIdentifier(null);
		editor.save();
		mGoToLibraryFlag = false;
		mActivitityRestartedFlag = false;
		finish();

		mProfileEmail.setText("");
		mProfileName.setText("");
		mProfileEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		ShoppingCartFragment.getInstance().clearCart();
		SessionUtility.getInstance(getApplicationContext()).logoutUser("");
	}

	/**
	 * Shows the org's HTML logout message in a web view, and logging out needs the confirm button.
	 * Cancel restores the drawer check for the current tab, because selecting the entry cleared
	 * every check.
	 */
	private void showLogoutAlert(String msgToShow) {
		View contentView = getLayoutInflater().inflate(R.layout.webview_dialog_fragment, null);
		setUpWebView((WebView) contentView.findViewById(R.id.dialog_webview), msgToShow);

		new AlertDialog.Builder(HomeScreenActivity.this).setView(contentView).setCancelable(false).setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				performLogout();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				HomeScreenActivity.this.enableNavigationItem(mCurrentIndex);
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * One-button dialog for the org's post-login HTML message; dismissing it restores the drawer
	 * check for the current tab.
	 */
	private void showLoginAlert(String msgToShow) {
		View contentView = getLayoutInflater().inflate(R.layout.webview_dialog_fragment, null);
		setUpWebView((WebView) contentView.findViewById(R.id.dialog_webview), msgToShow);

		new AlertDialog.Builder(HomeScreenActivity.this).setView(contentView).setCancelable(false).setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				HomeScreenActivity.this.enableNavigationItem(mCurrentIndex);
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Login prompt raised by tabs that need an account. fromTab is passed to the login screen as
	 * GO_TO_TAB. For library or course origins it raises Utility.mRestartHomeScreen and
	 * mGoToLibraryFlag so onRestart reopens that area; other origins clear both. Cancel restores
	 * the drawer check that the refused selection cleared.
	 */
	private void showLoginAlert(String msgToShow, final String fromTab) {

		new AlertDialog.Builder(HomeScreenActivity.this).setMessage(msgToShow).setCancelable(false).setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				if (mCurrentIndex.equals(STORE_TAB)) {
					isStoreFlag = true;
				}

				if (fromTab.equals(LIBRARY_TAB) || fromTab.equals(COURSE_TAB)) {
					Utility.mRestartHomeScreen = true;
					mGoToLibraryFlag = true;
                    
				} else {
					Utility.mRestartHomeScreen = false;
					mGoToLibraryFlag = false;
				}

				Intent loginIntent = new Intent(HomeScreenActivity.this, LoginScreenActivity.class);
				loginIntent.putExtra("IS_CART_READY", "false");
				loginIntent.putExtra("GO_TO_TAB", fromTab);
				startActivity(loginIntent);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				HomeScreenActivity.this.enableNavigationItem(mCurrentIndex);
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Non-cancelable update dialog showing HTML text from the org settings. Its only button opens
	 * the app's store page through the market scheme, and falls back to the web store page when no
	 * app handles that scheme.
	 */
	private void forceUpdatePopUp(String msgToShow) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.update_app)).setMessage(Html.fromHtml(msgToShow)).setCancelable(false).setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Utility.mIsForceUpdate = false;
				final String appPackageName = getPackageName(); // getPackageName()
				// from
				// Context
				// or
				// Activity
				// object
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		}).show();
	}

	/**
	 * Sub-tab from GO_TO_SUB_TAB, passed to every LibraryFragment built by selectItem and
	 * doSearch.
	 */
	private String mGoToSubTab = "";

	/**
	 * Syncs the drawer toggle icon once state restoration has finished.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	/**
	 * Lets the drawer toggle adapt to the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Back closes an open drawer first, then pops a fragment back-stack entry. Only on the root
	 * does it ask for a second press within 2000 ms before exiting.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
			return;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 0) {
			fragmentManager.popBackStack();
		} else {
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
				return;
			}

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getString(R.string.press_back_to_exit_msg), Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}

	}


	/**
	 * Prompts for a library search term. OK stores the term in mSearchQuery and reloads the
	 * library through doSearch, and both buttons force the soft keyboard hidden.
	 */
	private void showSearchBox() {
		LayoutInflater li = LayoutInflater.from(HomeScreenActivity.this);
		View promptsView = li.inflate(R.layout.edit_text, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeScreenActivity.this);
		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView.findViewById(R.id.edit_text);
		userInput.setHint(getString(R.string.search_in_library));
		alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				mSearchQuery = userInput.getText().toString();
				doSearch();
				dialog.cancel();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Always rebuilds the eBook library with the current query and sub-tab, with no same-tab
	 * guard, and sets mCurrentIndex to the eBook title. onResume clears mSearchQuery, so a library
	 * selection after the screen resumes starts unfiltered.
	 */
	private void doSearch() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mCurrentIndex = LIBRARY_TAB;
		LibraryFragment libraryFragment = new LibraryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("TAB_TITLE", LIBRARY_TAB);
		bundle.putString("SUB_TAB_TITLE", mGoToSubTab);
		bundle.putString("SEARCH_QUERY", mSearchQuery);
		libraryFragment.setArguments(bundle);
		ft.replace(R.id.content_frame, libraryFragment);
		ft.commit();
	}

	/**
	 * Renders an HTML fragment in a dialog web view. The app's raw course CSS is wrapped in a
	 * style tag in the head, and the body is the given markup. The page loads with a base URL
	 * built from the org domain resource, so relative links resolve against that host.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(final WebView webView, String bodyDecode) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		webSettings.setLoadsImagesAutomatically(true);

		webView.setLongClickable(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());

		// If reading the CSS fails, the exception is logged and styleTag stays null, which string
		// concatenation turns into the text null inside the head.
		String styleTag = null;
		try (InputStream is = getResources().openRawResource(R.raw.course_activity_css)) {
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			String css = new String(buffer);

			styleTag = "<style type=\"text/css\">\n\n" + css + "\n\n</style>";
			// Each backslash-quote pair in the CSS becomes the &quot; entity.
			styleTag = styleTag.replaceAll("\\\\\"", "&quot;");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String styledHtml = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" " + "value=\"text/html; charset=utf-8\">\n" + styleTag
				+ "\n" + "</head>" + "<body>" + bodyDecode + "</body>" + "</html>";

		webView.loadDataWithBaseURL("https://" + getString(R.string.org_domain_name), styledHtml, "text/html", "UTF-8", null);
	}

}
