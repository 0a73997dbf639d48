/*
 * Shows one course item, or a plain URL, in a full-screen WebView that blocks screenshots, and
 * reports reading time while the screen is in front. onCreate reads the launching intent. For a
 * non-SCORM item it builds the page in the background from the API or from a decrypted downloaded
 * course, adds the bundled scripts, styles and user data, and loads it. SCORM items and plain URLs
 * load straight from the URL extra. A repeating timer is started in onResume and stopped in
 * onPause, on back, on next/previous and in onDestroy; each tick reports 15 seconds.
 * CourseWebViewClient serves images, assets and SCORM files from local storage or through requests
 * that carry credentials, and the JsInterface bridge lets page script submit activity forms, whose
 * saved data is pushed back into the page.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;

import ly.count.android.sdk.Countly;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends AppCompatActivity {

	private NestedWebView mWebView;
	private ProgressBar mProgressBar;
	private LinearLayout mBottomContainer;
	private ViewStub mSettingStub;
	private TextView mNextItemView;
	private TextView mPrevItemView;
	/**
	 * These start as empty strings rather than null, so the type checks in onCreate and isActivity
	 * can still run when the activity is launched without ITEM_ID. With an empty type the page is
	 * loaded straight from the URL extra.
	 */
	private String mItemId = "";
	private String mCourseId = "";
	private String mItemType = "";
	private String mItemIndexInToc = "";
	private Toolbar mToolbar;
	/**
	 * Toggled by the settings menu item to choose between showing and hiding the panel. A touch on
	 * the page hides the panel but leaves this flag unchanged, so the next menu tap takes the hide
	 * branch.
	 */
	public boolean settingFlag = false;
	/**
	 * True only when the intent carries ITEM_ID. It gates the timer, the menu, the discussion
	 * lookup and the back handling.
	 */
	private boolean isCourse = false;
	/**
	 * A new Timer is made on each startTimer, because a Timer cannot schedule tasks again once it
	 * has been cancelled.
	 */
	Timer timer;
	TimerTask timerTask;
	final Handler handler = new Handler();
	/**
	 * Reused on every tick, so the itemId and time keys are overwritten each time rather than
	 * piling up.
	 */
	Map<String, String> inputMap = new HashMap<>();
	private SessionUtility mPrefs;
	private String pageTitle;
	private View settingsView;
	/**
	 * Chooses local storage or the network for content, time tracking, resources and activity
	 * saves.
	 */
	private boolean isDownloaded;
	/**
	 * Assigned only in the downloaded branch of getActivityHtml. CourseWebViewClient reads it to
	 * serve downloaded resources, so those resources depend on that task having run first.
	 */
	private CourseDecryptManager mCourseDecryptManager;
	private WebviewJSHandler myJavaScriptInterface;
	private String mCourseType;
	private boolean isControlledFlowEnabled;
	/**
	 * Answers saved earlier, taken from the ACTIVITY_DATA extra and injected into the page in
	 * onPageFinished.
	 */
	private String activityDataJson;
	/**
	 * In controlled flow, Next is allowed only once this is true. It is set from a non-empty
	 * ACTIVITY_DATA extra or after a successful submit.
	 */
	private boolean isActivityDataSaved = false;
	private boolean isSample = false;
    /**
     * Set on the background thread from the server's galridex:allowPrint value. It stays false for
     * downloaded content, which keeps the print item hidden.
     */
    private boolean printFlag = false;
    public boolean sIsFullScreen = true;
	/**
	 * Passed as ENABLE_NEXT_ITEM on an ungated Next. On back it also raises the CourseTocActivity
	 * refresh flag.
	 */
	private boolean isCompleted = false;
    private boolean allowDiscussions = true;
	/**
	 * Written by the discussion lookup on a background thread, then read in onPrepareOptionsMenu
	 * after the menu is invalidated.
	 */
	private int discussionCount = 0;


	/**
	 * The first tick comes after 15 seconds and then every 15 seconds, so only whole periods
	 * count. For example, 50 seconds on screen gives ticks at 15, 30 and 45, which reports 45
	 * seconds; a visit under 15 seconds reports nothing.
	 */
	public void startTimer() {

		timer = new Timer();

		initializeTimerTask();

		timer.schedule(timerTask, 15 * 1000, 15 * 1000);

	}

	/**
	 * Cancelling drops any pending ticks. Setting the timer to null lets the repeated calls from
	 * back, onPause and onDestroy skip the cancel.
	 */
	public void stopTimerTask() {

		if (timer != null) {

			timer.cancel();

			timer = null;
		}
	}

	/**
	 * Each tick starts its own thread for the I/O. A downloaded course adds 15 to the locally
	 * stored progress for the item; otherwise the same 15 seconds are posted to the server.
	 * Failures are only printed, so a lost tick is not retried.
	 */
	public void initializeTimerTask() {

		timerTask = new TimerTask() {

			public void run() {

				new Thread(new Runnable() {

					public void run() {
						if (isDownloaded) {
							mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
						} else {
							inputMap.put("itemId", mItemId);
							inputMap.put("time", "15");
							try {
								ApiClient.doPostRequest(
										"/courses/" + mCourseId + "/time/update", inputMap);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				}).start();

			}

		};
	}

    /**
     * Sets up the screen from the intent. ITEM_ID marks a course item and turns on navigation,
     * timing and the menu; without it the URL extra is loaded and the bottom bar is hidden.
     */
    @Override
    @TargetApi(16)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays. It is set
        // before setContentView so it applies from the first frame.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_webview2);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mWebView = (NestedWebView) findViewById(R.id.webview);
		mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		mSettingStub = (ViewStub) findViewById(R.id.stub_settings);
		mNextItemView = (TextView) findViewById(R.id.next_item_label);
		mPrevItemView = (TextView) findViewById(R.id.prev_item_label);
		View separatorView = (View) findViewById(R.id.view_seperator);
		mProgressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		mNextItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In a gamified course an activity or form must be saved before Next works; until
				// then only a toast is shown and the screen stays open.
				if (isActivity() && isControlledFlowEnabled) {
					if (isActivityDataSaved) {
						// The next item is enabled here because this path is reached only after
						// the activity data has been saved.
						openCourseItem(mItemId, "next",true);

						stopTimerTask();
						finish();
					} else {
						Toast.makeText(WebviewActivity.this, getString(R.string.activity_completion_alert), Toast.LENGTH_LONG).show();
					}
				} else {

					// Outside controlled flow the broadcast carries isCompleted as the flag that
					// enables the next item.
					openCourseItem(mItemId,"next",isCompleted);
					stopTimerTask();
					finish();

				}

			}
		});
		mPrevItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Going back never enables the next item, so false is always passed.
				openCourseItem(mItemId,"prev",false);
				stopTimerTask();
				finish();
			}
		});

		Intent intent = getIntent();
		pageTitle = intent.getStringExtra("TITLE");
		getSupportActionBar().setTitle(pageTitle);
		if (intent.hasExtra("ITEM_ID")) {
			mPrefs = SessionUtility.getInstance(this);
			isCourse = true;
			isSample = intent.getBooleanExtra("IS_SAMPLE", false);
			mItemId = intent.getStringExtra("ITEM_ID");
			mCourseId = intent.getStringExtra("COURSE_ID");
			mItemType = intent.getStringExtra("ITEM_TYPE");
			mItemIndexInToc = intent.getStringExtra("INDEX");
			isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED",false);
			mCourseType = intent.getStringExtra("COURSE_TYPE");
			// isCompleted becomes true only when IS_COMPLETED is false or absent. An item launched
			// with IS_COMPLETED true leaves it false.
			if(!intent.getBooleanExtra("IS_COMPLETED",false))
			{
				isCompleted = true;
			}

			// Controlled flow depends only on whether the course type is gamified.
			if(Utility.isGamifiedCourse(mCourseType)) {
				isControlledFlowEnabled = true;
			} else {
				isControlledFlowEnabled = false;
			}

			if (intent.hasExtra("ALLOW_DISCUSSION")) {
				allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
			}

			// Saved data counts only when it is non-empty. An empty string keeps Next gated until
			// the first submit.
			if (isActivity() && intent.hasExtra("ACTIVITY_DATA")) {
				activityDataJson = intent.getStringExtra("ACTIVITY_DATA");
				if (activityDataJson != null && activityDataJson.length() > 0) {
					isActivityDataSaved = true;
				} else {
					isActivityDataSaved = false;
				}
			}
			// "first" hides Previous and the separator, and "last" hides Next. Any other value
			// shows both links.
			if (mItemIndexInToc.equals("first")) {
				mPrevItemView.setVisibility(View.GONE);
				separatorView.setVisibility(View.GONE);
			} else if (mItemIndexInToc.equals("last")) {
				mNextItemView.setVisibility(View.GONE);
				separatorView.setVisibility(View.GONE);
			}
		} else {
			mBottomContainer.setVisibility(View.GONE);
		}
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		// LOAD_NO_CACHE makes the WebView load from the network each time instead of using cached
		// copies.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


		if (Build.VERSION.SDK_INT >= 21) {
			// On API 21 and later, compatibility mode lets a secure page still load some insecure
			// subresources.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// There are three cases. A non-empty, non-SCORM type builds the HTML with the JS bridge. A
		// SCORM item loads its URL through the intercepting client. Anything else uses a plain
		// client, so the progress bar is hidden here because no onPageFinished of ours will hide
		// it.
		if (mItemType.length() > 0 && !mItemType.equalsIgnoreCase("scorm")) {
			myJavaScriptInterface = new WebviewJSHandler();
			mWebView.setWebViewClient(new CourseWebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient());
			// Page script reaches the WebviewJSHandler methods under the name JsInterface.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "JsInterface");
			String url = "";
			// Sample previews use the preview path, and their response body is taken as raw HTML
			// instead of JSON in getActivityHtml.
			if (isSample) {
				url = "preview/courses/" + mCourseId + "/articles/" + mItemId + "/get";
			} else {
				url = "v1/courses/" + mCourseId + "/articles/" + mItemId + "/get";
			}
			new getActivityHtml().execute(url);

			// A touch on the page closes the settings panel. Returning false lets the WebView
			// still handle the touch for scrolling and links.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
						settingsView.setVisibility(View.GONE);
					}
					return false;
				}
			});


		} else {
			if (mItemType.equalsIgnoreCase("scorm")) {
				mWebView.setWebViewClient(new CourseWebViewClient());
				// SCORM goes through CourseWebViewClient so that its files can be served locally
				// or fetched with credentials in loadResourceByUrl.
				mWebView.loadUrl(intent.getStringExtra("URL"));
			} else {
				mProgressBar.setVisibility(View.GONE);
				mWebView.setWebViewClient(new WebViewClient());
				mWebView.loadUrl(intent.getStringExtra("URL"));
			}
		}

		// isCourse is tested first because mPrefs is assigned only for course items. Short-circuit
		// evaluation keeps it from being used when null.
		if (isCourse && mItemType.equals("article") && mPrefs.isLoggedIn() && Utility.isInternetConnected(this)
					&& allowDiscussions) {
			getDiscussionCountInBackground();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When analytics is enabled, its session follows the visible lifetime of this screen.
		if (Utility.isCountly(this))
			Countly.sharedInstance().onStart(this);
	}

	@Override
	protected void onStop() {
		if (Utility.isCountly(this))
			Countly.sharedInstance().onStop();
		super.onStop();
	}

	/**
	 * A case-insensitive match on "activity" or "form". It decides the Submit button, the
	 * controlled-flow gate and the reload of saved data.
	 */
	private boolean isActivity() {
		if (mItemType.equalsIgnoreCase("activity") || mItemType.equalsIgnoreCase("form")) {
			return true;
		}
		return false;
	}
	/**
	 * Prints whatever the WebView currently shows, under the job name made of the app name plus "
	 * Document", with default attributes.
	 */
	private void createWebPrintJob() {

		PrintManager printManager = (PrintManager) this
				.getSystemService(Context.PRINT_SERVICE);

		PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();

		String jobName = getString(R.string.app_name) + " Document";

		printManager.print(jobName, printAdapter,
				new PrintAttributes.Builder().build());
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only for course items. onPrepareOptionsMenu touches the items only
		// in its isCourse branch, so screens without the menu never look them up.
		if(isCourse) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.course_article_menu, menu);

		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

			// This runs again whenever the menu is invalidated, which happens after a printable
			// page loads and after the discussion count arrives.
			if(isCourse) {
				if(printFlag) {
					menu.findItem(R.id.print_article).setVisible(true);
				} else {
					menu.findItem(R.id.print_article).setVisible(false);
				}
				if (mItemType.equals("scorm")) {
					menu
							.findItem(R.id.settings).setVisible(false);
				}
				if (isCourse && mItemType.equals("article") && allowDiscussions) {
					menu
							.findItem(R.id.discussion_action_button).setVisible(true);
					// The click listener is set on the custom action view itself, because taps on
					// an action view are not delivered to onOptionsItemSelected.
					View actionView = menu.findItem(R.id.discussion_action_button).getActionView();
					TextView discussionCountText = (TextView)actionView.findViewById(R.id.discussion_count);
					ImageView iconDiscussion = (ImageView)actionView.findViewById(R.id.discussion_icom);
					iconDiscussion.setImageDrawable(getResources().getDrawable(R.drawable.ic_chat_white));
					// A count of 0 hides the badge. A total of 3 shows "3".
					if (discussionCount > 0) {
						discussionCountText.setVisibility(View.VISIBLE);
						discussionCountText.setText(Integer.toString(discussionCount));
					} else {
						discussionCountText.setVisibility(View.GONE);
					}

					actionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(WebviewActivity.this, CourseItemDiscussionActivity.class);
							intent.putExtra("ITEM_ID", mItemId);
							intent.putExtra("ITEM_TITLE",pageTitle);
							intent.putExtra("COURSE_ID",mCourseId);
							intent.putExtra("IS_SAMPLE",isSample);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						}
					});

				} else {
					menu.findItem(R.id.discussion_action_button).setVisible(false);
				}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				// Home goes through onBackPressed so the timer stop and the refresh flag apply
				// here too.
				onBackPressed();
				return true;
            case R.id.print_article: {
				    createWebPrintJob();
				return true;
			}
			case R.id.settings:
				if (!settingFlag) {
					showSettingsPopup();
					settingFlag = true;
				} else {
					hideSettingsPopup();
					settingFlag = false;
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showSettingsPopup() {
		// The stub can be inflated only once, so later calls just make the inflated view visible
		// again. The listeners are set again on every call and replace the earlier ones.
		if (settingsView == null) {
			settingsView = mSettingStub.inflate();
		} else {
			settingsView.setVisibility(View.VISIBLE);
		}
		final Button decreaseFontButton = (Button) settingsView.findViewById(R.id.decrease_font_btn);
		final Button increaseFontButton = (Button) settingsView.findViewById(R.id.increase_font_btn);
		final TextView fontSizeLabel = (TextView) settingsView.findViewById(R.id.text_size_label);
		TextView settingsLabel = (TextView) settingsView.findViewById(R.id.setting_label);
		settingsLabel.setText("Settings");

		decreaseFontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is the only place the current size is kept. For example, from 16 one
				// tap sends 15. The next tap finds 15, which is at or below the floor, and
				// disables the button without sending anything.
				int size = Integer.parseInt(fontSizeLabel.getText().toString());
				if (size <= 15) {
					decreaseFontButton.setEnabled(false);
				} else {
					size = size - 1;
					increaseFontButton.setEnabled(true);
					fontSizeLabel.setText(size + "");
					updateFont(size);
				}
			}
		});

		increaseFontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int size = Integer.parseInt(fontSizeLabel.getText().toString());
				// This mirrors the decrease button with a ceiling of 22. From 21 a tap sends 22,
				// and the button is disabled on the following tap, not on reaching 22.
				if (size >= 22) {
					increaseFontButton.setEnabled(false);
				} else {
					size = size + 1;
					decreaseFontButton.setEnabled(true);
					fontSizeLabel.setText(size + "");
					updateFont(size);
				}
			}
		});

		final ImageView whiteBackgroundText = (ImageView) settingsView.findViewById(R.id.white_background);
		final ImageView blackBackgroundText = (ImageView) settingsView.findViewById(R.id.black_background);
		final ImageView sepiaBackgroundText = (ImageView) settingsView.findViewById(R.id.sepia_background);
		final ImageView lineHeightSmall = (ImageView) settingsView.findViewById(R.id.line_height_small);
		final ImageView lineHeightMedium = (ImageView) settingsView.findViewById(R.id.line_height_medium);
		final ImageView lineHeightLarge = (ImageView) settingsView.findViewById(R.id.line_height_large);
		final ImageView justifyLeft = (ImageView) settingsView.findViewById(R.id.justify_left);
		final ImageView justifyCenter = (ImageView) settingsView.findViewById(R.id.justify_center);
		final ImageView justify = (ImageView) settingsView.findViewById(R.id.justify);

		//white background select listener
		whiteBackgroundText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three background choices act as a group: the chosen one gets a check mark
				// and the other two are cleared.
				whiteBackgroundText.setImageResource(R.drawable.ic_right_gray);
				blackBackgroundText.setImageResource(android.R.color.transparent);
				sepiaBackgroundText.setImageResource(android.R.color.transparent);
				changeBgColor("white");
			}
		});

		//black background select listener
		blackBackgroundText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				whiteBackgroundText.setImageResource(android.R.color.transparent);
				blackBackgroundText.setImageResource(R.drawable.ic_right);
				sepiaBackgroundText.setImageResource(android.R.color.transparent);
				changeBgColor("night");
			}
		});


		//sepia Background text listener
		sepiaBackgroundText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				whiteBackgroundText.setImageResource(android.R.color.transparent);
				blackBackgroundText.setImageResource(android.R.color.transparent);
				sepiaBackgroundText.setImageResource(R.drawable.ic_right_gray);
				changeBgColor("sepia");
			}
		});

		justifyLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the chosen alignment gets the enabled background, and the page gets the
				// matching keyword.
				justify.setBackgroundResource(R.drawable.bg_image_gray);
				justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
				justifyLeft.setBackgroundResource(R.drawable.bg_image_enabled);
				changeTextAlignment("justify-left");
			}
		});

		justifyCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				justify.setBackgroundResource(R.drawable.bg_image_gray);
				justifyCenter.setBackgroundResource(R.drawable.bg_image_enabled);
				justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
				changeTextAlignment("justify-center");
			}
		});

		justify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				justify.setBackgroundResource(R.drawable.bg_image_enabled);
				justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
				justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
				changeTextAlignment("justify");
			}
		});

		//line height small listener
		lineHeightSmall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				lineHeightSmall.setBackgroundResource(R.drawable.bg_image_enabled);
				lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
				lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);
				changeLineHeight("line-height-small");
			}
		});

		//line height medium listener
		lineHeightMedium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
				lineHeightMedium.setBackgroundResource(R.drawable.bg_image_enabled);
				lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);
				changeLineHeight("line-height-medium");
			}
		});

		//line height large listener

		lineHeightLarge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
				lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
				lineHeightLarge.setBackgroundResource(R.drawable.bg_image_enabled);
				changeLineHeight("line-height-large");
			}
		});

	}

	public void updateFont(int fontSize) {
		// Each of these helpers calls a function in the page's bundled script through a
		// javascript: URL. Their arguments are numbers or fixed keywords from the listeners, so
		// inlining them inside quotes keeps the call intact.
		mWebView.loadUrl("javascript: updateFontSize('" + fontSize + "');");
	}

	public void changeBgColor(String colorName) {
		mWebView.loadUrl("javascript: changeTheme('" + colorName + "');");
	}

	public void changeLineHeight(String height) {
		mWebView.loadUrl("javascript: changeLineHeight('" + height + "');");
	}

	public void changeTextAlignment(String alignment) {
		mWebView.loadUrl("javascript: changeTextAlignment('" + alignment + "');");
	}

	private void hideSettingsPopup() {
		// The panel is only hidden, never removed, so showSettingsPopup can show it again without
		// inflating.
		if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
			settingsView.setVisibility(View.GONE);
		}
	}

	private void openCourseItem(String itemId, String action, boolean status) {
		// Sends the current item, the direction ("next" or "prev") and the next-item flag as a
		// local, in-process broadcast to whichever receiver is registered for OPEN_COURSE_ITEM.
		Intent intent = new Intent("OPEN_COURSE_ITEM");
		intent.putExtra("CURRENT_ITEM_ID",itemId);
		intent.putExtra("ACTION",action);
		intent.putExtra("ENABLE_NEXT_ITEM",status);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		if (isCourse) {
			if(isCompleted) {
				// Raises the static refresh flag on CourseTocActivity only when isCompleted is
				// true.
				CourseTocActivity.sRefreshItemFlag = true;
			}
			stopTimerTask();
		}

		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isCourse) {
			stopTimerTask();
			// Every onPause ends the timer and onResume starts a fresh one, so each time on screen
			// counts from zero.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isCourse) {
			startTimer();
		}
	}

	@Override
	public void onDestroy() {
		if (isCourse) {
			stopTimerTask();
		}
		super.onDestroy();

	}

	private void getDiscussionCountInBackground() {
		// limit 1 and skip 0 are used because only the total is needed. On status 200 with
		// parsable JSON, discussionCount takes "total" (0 if it is missing) and the task returns
		// "true" so the badge refreshes; otherwise the result is null and the menu is left as it
		// was.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
               // This default status makes a thrown I/O error fall into the non-200 path instead
               // of leaving response null.
               ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
				Map<String,String> queryParms = new HashMap<String,String>();
				queryParms.put("limit","1");
				queryParms.put("skip","0");
				queryParms.put("courseId",mCourseId);
				queryParms.put("courseItemId",mItemId);

				try {
					response = ApiClient.doGetRequest("activities/organization/" + ApplicationLevel.getInstance().getOrgId() , queryParms,true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
                if(response.getStatusCode() == 200){
					try {
						JSONObject responseObject = new JSONObject(response.getResponse());

						discussionCount = responseObject.optInt("total",0);
						return "true";
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
                }

				return null;
			}

			@Override
			protected void onPostExecute(String status) {
				super.onPostExecute(status);
				if (status != null && status.equalsIgnoreCase("true")) {
					invalidateOptionsMenu();
				}
			}
		}.execute(null, null, null);
	}
	/**
	 * Builds the page off the UI thread and reports "true", "no_data" or "false". The finished
	 * markup is kept in html for onPostExecute.
	 */
	private class getActivityHtml extends AsyncTask<String, Void, String> {

		String html;

		@Override
		protected String doInBackground(String... url) {
			String htmlContent = "";
			String style = "";
			String jquery = "";
			String javaScript = "";
			String mathJaxScript = "";
			if (!isDownloaded) {
				ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				HashMap<String, String> queryParams = new HashMap<String, String>();
				try {
					response = ApiClient.doGetRequest(url[0],queryParams);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A non-200 status or an unparsable body gives "false". A missing galridex:content
				// leaves an empty string, which later gives "no_data".
				if (response.getStatusCode() == 200) {
					if (isSample) {
						htmlContent = response.getResponse();
					} else {
						try {
							JSONObject jObj = new JSONObject(response.getResponse());
							htmlContent = jObj.optString("galridex:content","");
							printFlag = jObj.optBoolean("galridex:allowPrint",false);
						} catch (JSONException e) {
							return "false";
						}
					}
				} else {
					return "false";
				}
			} else {
				// The course folder is found from the form of the base path. A "content" prefix is
				// a document tree, a "file" prefix is a plain path, and anything else is
				// base/userId/courseId. In the first two the exact id is tried first, then the
				// first listed entry whose name contains the id. Any exception is printed and
				// leaves the content empty, which gives "no_data".
				try {
					final String downloadedBooksBasePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
					String mCoursePath;
					if (downloadedBooksBasePath.startsWith("content")) {
						Uri uri = Uri.parse(downloadedBooksBasePath);
						DocumentFile pickedDir = DocumentFile.fromTreeUri(WebviewActivity.this, uri);
						DocumentFile mCourseFile = pickedDir.findFile(mCourseId);
						if (mCourseFile == null) {
							DocumentFile[] fileList = pickedDir.listFiles();
							if (fileList != null) {
								for (DocumentFile file : fileList) {
									if (file.getName().contains(mCourseId)) {
										mCourseFile = pickedDir.findFile(file.getName());
										break;
									}
								}
							}
						}
						mCourseDecryptManager = CourseDecryptManager.getInstance(WebviewActivity.this, mCourseId, mCourseFile);
					} else if (downloadedBooksBasePath.startsWith("file")) {
						mCoursePath = downloadedBooksBasePath
								+ File.separator + mCourseId;
						File courseFile = new File(mCoursePath);
						if (!courseFile.exists()) {
							File csFile = new File(downloadedBooksBasePath);
							File[] fileList = csFile.listFiles();
							if (fileList != null) {
								for (File file : fileList) {
									if (file.getName().contains(mCourseId)) {
										mCoursePath = downloadedBooksBasePath
												+ File.separator + file.getName();
										break;
									}
								}

							}

						}
						mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, mCoursePath);
					} else {
						mCoursePath = mPrefs.getDownloadedBooksBasePath(mCourseType) + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator
								+ mCourseId;
						mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, mCoursePath);
					}
					// The decrypted item JSON must hold galridex:resource then galridex:content. A
					// missing key throws and is caught below.
					htmlContent = new JSONObject(mCourseDecryptManager.getJsonById(mItemId))
							.getJSONObject("galridex:resource").getString("galridex:content");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (htmlContent.isEmpty())
				return "no_data";
			// Exposes a global SPUSER object to page script. JSONObject.quote turns each value
			// into an escaped string literal, so quotes or tags in a name or email cannot end the
			// script early.
			String userVar = "\n<script>var SPUSER = {name: " + JSONObject.quote(mPrefs.getUserInfoByStringKey("fname")) + ",type: "
					+ JSONObject.quote(mPrefs.getUserInfoByStringKey("type")) + ",segment: "
					+ JSONObject.quote(mPrefs.getUserInfoByStringKey("segment")) + ", email: " + JSONObject.quote(mPrefs.getUseremailWithoutAlias()) + "};</script>";

			InputStream inputStream = null;
			try {
				inputStream = getResources().openRawResource(
						R.raw.course_activity_js);
				// Each raw resource is read whole into a buffer sized by available() and wrapped
				// in an inline tag, in this order: course script, jQuery, MathJax, then CSS.
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				javaScript = "\n<script type=\"text/javascript\">\n"
						+ new String(buffer) + "\n" + "</script>\n";
				inputStream.close();

				inputStream = getResources().openRawResource(
						R.raw.jquery_min);
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				jquery = "\n<script type=\"text/javascript\">\n"
						+ new String(buffer) + "\n" + "</script>\n";
				inputStream.close();

				inputStream = getResources().openRawResource(
						R.raw.mathjax);
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				mathJaxScript = "\n<script type=\"text/javascript\">\n"
								+ new String(buffer) + "\n" + "</script>\n";
				inputStream.close();

				inputStream = getResources().openRawResource(
						R.raw.course_activity_css);
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				style = "<style type=\"text/css\">\n\n"
						+ new String(buffer) + "\n\n" + "</style>";
				// Every backslash-quote pair in the CSS is replaced by the &quot; entity.
				style = style.replaceAll("\\\\\"", "&quot;");
			} catch (Exception e) {
				// If a resource fails, the parts not yet read stay empty and the page is still
				// built without them.
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Activity and form content goes inside a form with a Submit button whose data-id
			// holds mItemId. Both variants load the bundled MathJax from the app assets in the
			// head and add the inline MathJax script after the content.
			if (isActivity()) {
				html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ " +
						"http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + style + "\n" + jquery + javaScript + userVar +
						"\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n\n</head>";
				html += "<body><form><div id=\"articleHtml\">" + htmlContent + "</div>\n<div><button id=\"submitBtn\" data-id='" + mItemId + "' style=\"float:right;margin-right: 100px;\">Submit</button></div></form>" + mathJaxScript + "</body></html>";
			} else {
				html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ " +
						"http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + style + "\n" + jquery + javaScript + userVar +
						"\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n\n</head>";
				html += "<body><div id=\"articleHtml\">" + htmlContent + "</div>" + mathJaxScript + "</body></html>";
			}
			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The API root is the base URL, so relative links in the content resolve against the
			// server and pass through CourseWebViewClient. The menu is refreshed only when
			// printing is allowed, because the print item starts hidden.
			if (result.equals("true")) {
                if(printFlag) {
                    invalidateOptionsMenu();
                }
				mWebView.loadDataWithBaseURL(ApiClient.getRootUrl(), html, "text/html", "UTF-8", null);
			} else if (result.equals("no_data")) {
				// No page will finish loading in these cases, so the progress bar is hidden here.
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(WebviewActivity.this, getResources().getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
			} else {
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(WebviewActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}

	}

	public class WebviewJSHandler {
		@JavascriptInterface
		public void notifyVideoEnd() {
			// This code will be executed on a background thread. Use a Handler to get
			// on the UI thread such as this:
			Handler mainHandler = new Handler(Looper.getMainLooper());;
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
				}
			};
			mainHandler.post(myRunnable);
		}

		@JavascriptInterface
		public void submitFormData(String data, String itemId) {
			// The submit is handed to an AsyncTask with its arguments reordered to itemId first,
			// then data.
			new saveActivityData().execute(itemId, data);
		}

	}

	private class saveActivityData extends AsyncTask<String, Void, String> {

		String activityData = "";

		@Override
		protected String doInBackground(String... params) {
			// A downloaded course stores the data locally under mItemId and always reports
			// success. Online, the submit path uses the itemId passed in from page script, and
			// only status 200 counts as success.
			activityData = params[1];
			if (isDownloaded) {
				mPrefs.saveCourseActivityData(mCourseId,mItemId,activityData);
				return "true";
			}
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> inputParams = new HashMap<String, String>();
			inputParams.put("data", activityData);

			try {
				response = ApiClient.doPostRequest("courses/" + mCourseId + "/activities/" + params[0] + "/submit", inputParams);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				return "true";
			} else {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success the TOC refresh flag is raised, the item is enabled locally, the saved
			// answers are loaded back into the page, and the Next gate is opened.
			if (!result.equals("true")) {
				Toast.makeText(WebviewActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			} else {
				CourseTocActivity.sRefreshItemFlag = true;
				mPrefs.enableCourseItem(mCourseId,mItemId);
				Toast.makeText(WebviewActivity.this, getString(R.string.data_saved_successfully), Toast.LENGTH_SHORT).show();
				// quoted as a JS string literal so the data cannot break out of the call
				mWebView.loadUrl("javascript:loadActivityData(" + JSONObject.quote(activityData) + ");");
				isActivityDataSaved = true;
			}
		}
	}

	/**
	 * Both shouldInterceptRequest overloads use the same rule: any URL containing "images" or
	 * "assets", and every SCORM URL except its index.html, is served by loadResourceByUrl. The
	 * string overload serves older APIs, the request overload newer ones.
	 */
	private class CourseWebViewClient extends WebViewClient {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view,
				String url) {

			if (url.contains("images") || url.contains("assets") || (mItemType.equals("scorm") && !url.contains("index.html"))) {
				return loadResourceByUrl(url);
			} else {
				return super.shouldInterceptRequest(view, url);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view,
				final WebResourceRequest request) {

			String url = request.getUrl().toString();
			if (url.contains("images") || url.contains("assets") || (mItemType.equals("scorm") && !url.contains("index.html"))) {
				return loadResourceByUrl(request.getUrl().toString());
			} else {
				return super.shouldInterceptRequest(view, request);
			}
		}

		/**
		 * Returning null lets the WebView load the request itself. Downloaded courses decode the
		 * URL and pass its last path segment to the decrypt manager, and any decrypt or I/O
		 * exception ends in null.
		 */
		private WebResourceResponse loadResourceByUrl(String url) {
			if (isDownloaded) {
				String fixedurl = URLDecoder.decode(url);
				String itemId = fixedurl.substring(fixedurl.lastIndexOf('/') + 1);
				try {
					return mCourseDecryptManager.getImageResponseByImageName(fixedurl, mItemId, itemId);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
			} else {
				ApplicationLevel appLevel = ApplicationLevel.getInstance();
				String modifiedUrl = null;
				// SCORM files under the API root get the session, user and org appended, with & if
				// a query exists and ? otherwise. For example, root/x.js becomes
				// root/x.js?authToken=…, while root/x.js?v=2 gets &authToken=….
				if (mItemType.equals("scorm") && url.startsWith(ApiClient.getRootUrl())) {
					if (url.contains("?")) {
						modifiedUrl = url + "&authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId() + "&mobile=mobile";
					} else {
						modifiedUrl = url + "?authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId() + "&mobile=mobile";
					}
				} else {
					// Article resources on the API host are rewritten by replacing every
					// "articles" with "readerapi/articles" and adding the credential query. For
					// example, root/articles/7/a.png becomes
					// root/readerapi/articles/7/a.png?authToken=…. Other URLs return null.
					if (url.contains("articles") && isReaderApiHost(url)) {
						modifiedUrl = url.replace("articles", "readerapi/articles") + "?authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId();
					}
				}
				if (modifiedUrl == null) {
					return null;
				}
				InputStream inputStream = null;
				try {
					// If opening the stream fails, the response is still returned, with a null
					// stream.
					inputStream = ApiClient.doGetInputStream(new URL(modifiedUrl));
				} catch (IOException e) {
					e.printStackTrace();
				}
				return new WebResourceResponse(Utility.getMimeType(modifiedUrl), "UTF-8",
						inputStream);
			}
			return null;
		}

		/**
		 * Only the scheme and host are compared with the API root, case-insensitively. Port and
		 * path are ignored, and a URL with no host never matches.
		 */
		private boolean isReaderApiHost(String url) {
			Uri uri = Uri.parse(url);
			Uri root = Uri.parse(ApiClient.getRootUrl());
			String baseHost = root.getHost();
			return root.getScheme().equalsIgnoreCase(uri.getScheme()) && baseHost != null
					&& baseHost.equalsIgnoreCase(uri.getHost());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (!url.startsWith("https://") && !url.startsWith("http://")) {
				url = "http://" + url;
			}
			String hrefUrl = url;
			if (!hrefUrl.startsWith("https://")
					&& !hrefUrl.startsWith("http://")) {
				hrefUrl = "http://" + hrefUrl;
			}
			Intent intent = new Intent(WebviewActivity.this, NewsLinkActivity.class);
			intent.putExtra("title", pageTitle);
			intent.putExtra("cleanRegex", "");
			intent.putExtra("pubDate", "");
			intent.putExtra("item_id", mItemId);
			intent.setData(Uri.parse(hrefUrl));
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// For activities with saved answers, the JSON is quoted as one JS string and handed to
			// loadActivityData after each page finishes, so the form shows earlier answers.
			mProgressBar.setVisibility(View.GONE);
			if (isActivity() && activityDataJson!= null) {
				mWebView.loadUrl("javascript:loadActivityData(" + JSONObject.quote(activityDataJson) + ");");
			}
		}


	}


}
