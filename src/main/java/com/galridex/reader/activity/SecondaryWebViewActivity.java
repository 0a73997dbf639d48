/*
 * Plays a video in a full-window WebView and reports viewing time to the server while the screen
 * is in the foreground. onCreate reads intent extras and picks one of three sources: a YouTube
 * embed URL, an inline Vimeo iframe page, or the raw URL. onResume starts a Timer that fires every
 * 15 seconds, and onPause and onBackPressed cancel it. For course items, each tick posts time and
 * a one-time completed call when online, or records progress locally when offline. When a
 * viewing-hour limit applies, ticks count down timeRemaining, and onTimeExpired decides whether
 * the course has run out. timeRemaining is changed inside blocks synchronized on the activity.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ly.count.android.sdk.Countly;

import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys for a standalone video; course launches use literal keys such as
     * "COURSE_ID" instead.
     */
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TITLE = "video_title";
    /**
     * A URL that Utility.youtubeUrlToVideoId recognises is rewritten to the YouTube embed form;
     * any other URL is loaded as given.
     */
    public static final String URL_EXTRA = "url_extra";
    public static final String VIDEO_TYPE = "video_type";
    private WebView webview;
    private String url;
    private String viemoId;
    private ProgressBar mProgressBarHorizontal;
    private boolean isYoutubeUrl = false;
    private boolean isVimeoVideo = false;
    private boolean isCourse = false;
    private boolean isCourseOffline = false;
    /**
     * Course launches overwrite this with the "ITEM_ID" extra after VIDEO_ID has been read.
     */
    private String mItemId = "";
    private String mItemType = "";
    private String mItemTitle = "";
    private String mCourseId = "";
    private String mCourseType;
    Timer timer;
    TimerTask timerTask;
    /**
     * Reused on every tick: each put replaces the previous values under the same keys. Only one
     * key set is used per instance, because isCourse is fixed in onCreate.
     */
    Map<String, String> inputMap = new HashMap<>();
    private SessionUtility mPrefs;
    /**
     * Nullable. It is null when the session store has no limit for the course, and viewingHourFlag
     * then stays false, so the countdown never unboxes it.
     */
    private Integer timeRemaining;
    /**
     * Set after the completed POST returns without throwing, so it is sent at most once per
     * activity instance.
     */
    private boolean isCompleteCalled = false;
    /**
     * True only while a viewing-hour limit is being counted down. onTimeExpired and onPause clear
     * it, which stops further decrements.
     */
    private boolean viewingHourFlag = false;
    private boolean isCompleted = false;

    /**
     * Called from every onResume, so a non-course video with an id opens a new server session on
     * each resume.
     */
    public void startTimer() {
        if (!isCourse && !mItemId.isEmpty()) {
            createVideoAnalyticsSessionInBackground();
        }
        // A fresh Timer and TimerTask are needed each time, because a cancelled Timer can't be
        // reused and a TimerTask can be scheduled only once.
        timer = new Timer();
        initializeTimerTask();
        // Reports 15 seconds of viewing time every 15 seconds
        timer.schedule(timerTask, 15000L, 15000);
    }

    public void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The Timer thread only spawns a worker thread per tick, so slow network calls run on that
     * worker and don't delay the next tick.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        // Course ticks post to course endpoints, while other videos post to the
                        // generic video-session endpoint.
                        if (isCourse) {
                            // Offline: 15 seconds of progress is stored in the session prefs, and
                            // any limit is counted down locally.
                            if (!Utility.isInternetConnected(SecondaryWebViewActivity.this)) {
                                mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                                if (viewingHourFlag) {
                                    // Synchronized with onPause so a decrement can't interleave
                                    // with the value being saved. For example, 30 seconds left
                                    // becomes 0 after two offline ticks, which triggers the expiry
                                    // check.
                                    synchronized (SecondaryWebViewActivity.this) { timeRemaining = timeRemaining - 15; }
                                    if (timeRemaining <= 0) {
                                        // onTimeExpired touches views and starts activities, so it
                                        // is posted to the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onTimeExpired();
                                            }
                                        });
                                    }
                                }
                            } else {
                                try {
                                    // The completed call is sent on online ticks until one call
                                    // returns without error, which sets isCompleteCalled, and
                                    // onBackPressed reads it to ask CourseTocActivity to refresh.
                                    if (!isCompleted && !isCompleteCalled) {
                                        Map<String, String> completedItem = new HashMap<>();
                                        ApiClient.doPostRequest(
                                                "/courses/" + mCourseId + "/videos/" + mItemId + "/completed", completedItem);
                                        isCompleteCalled = true;
                                    }

                                    // Online: the server is sent the same 15-second increment, and
                                    // may answer with the current timeRemaining.
                                    inputMap.put("itemId", mItemId);
                                    inputMap.put("time", String.valueOf(15));
                                    ServiceResponse response = ApiClient.doPostRequest(
                                            "/courses/" + mCourseId + "/time/update", inputMap);
                                    if (viewingHourFlag) {
                                        // When the reply carries timeRemaining, the local value is
                                        // replaced and onTimeExpired runs whatever the number is.
                                        // Utility.updateOfflineCourseList's result decides whether
                                        // the course actually expired.
                                        if (response.getStatusCode() == 200 && response.getResponse().contains("timeRemaining")) {
                                            JSONObject jb = new JSONObject(response.getResponse());
                                            timeRemaining = jb.getInt("timeRemaining");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onTimeExpired();
                                                }
                                            });
                                        } else {
                                            // A failed or unexpected reply still charges the 15
                                            // seconds locally, so the countdown keeps going.
                                            synchronized (SecondaryWebViewActivity.this) { timeRemaining = timeRemaining - 15; }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Without a video id there is no session to update, so the tick does
                            // nothing.
                            if (!mItemId.isEmpty()) {
                                inputMap.put("videoId", mItemId);
                                inputMap.put("time", String.valueOf(15));
                                try {
                                    ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();
            }
        };
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on during playback. FLAG_SECURE blocks screenshots and screen
        // recording of this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_secondary_web_view);
        webview = (WebView) findViewById(R.id.secondary_webview);

        mProgressBarHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        mProgressBarHorizontal.setVisibility(View.GONE);
        mProgressBarHorizontal.setMax(100);
        webview.clearView();
        webview.clearFormData();
        WebSettings settings = webview.getSettings();
        // JavaScript is needed by the YouTube and Vimeo players, and LOAD_NO_CACHE makes each load
        // fetch fresh content.
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(false);
        settings.setLoadsImagesAutomatically(true);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webview.getSettings().setBuiltInZoomControls(false);
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBarHorizontal.setProgress(newProgress);
            }
        });
        // Every non-null link is loaded inside this WebView, and true is returned, so navigation
        // never hands off to another app.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar is shown from 0 at each page start and hidden once the page
                // finishes.
                super.onPageStarted(view, url, null);
                mProgressBarHorizontal.setVisibility(View.VISIBLE);
                mProgressBarHorizontal.setProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBarHorizontal.setVisibility(View.GONE);
                webview.requestFocus();
            }
        });
        mPrefs = SessionUtility.getInstance(this);
        Intent intent = getIntent();
        boolean isFullscreen = false;
        if (intent.hasExtra(URL_EXTRA)) {
            url = intent.getStringExtra(URL_EXTRA);
            String youtubeId = Utility.youtubeUrlToVideoId(url);
            if (youtubeId.length() > 0) {
                isYoutubeUrl = true;
                url = "https://www.youtube.com/embed/" + youtubeId + "?autoplay=1&rel=0";
                isFullscreen = true;
            }
        }

        if (intent.hasExtra(VIDEO_ID)) {
            mItemId = intent.getStringExtra(VIDEO_ID);
            mItemType = intent.getStringExtra(VIDEO_TYPE);
            mItemTitle = intent.getStringExtra(VIDEO_TITLE);
        }

        // Course extras are read last, so they take precedence over VIDEO_ID for mItemId.
        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            if (intent.hasExtra("IS_VIMEO")) {
                isVimeoVideo = true;
                viemoId = intent.getStringExtra("VIMEO_ID");
                isFullscreen = true;
            }
        }

        if (isFullscreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Offline course items are enabled on entry and again when leaving by back.
        if (isCourse && isCourseOffline) {
            mPrefs.enableCourseItem(mCourseId, mItemId);
        }


        if (isYoutubeUrl) {
            webview.loadUrl(url);
        } else if (isVimeoVideo) {
            // Builds an inline page whose full-size iframe embeds the Vimeo player, with its
            // title, byline, portrait and badge turned off.
            String vimeo_url = "<html><head><meta name='viewport' content='initial-scale=1.0'/></head><body style='margin:0'>" +
                    "<iframe style='margin: 0 auto;width:100%;height:100%;display:block;' " +
                    "src='https://player.vimeo.com/video/" + viemoId + "?title=0&byline=0&portrait=0&badge=0'" +
                    " frameborder='0' webkitallowfullscreen allowfullscreen></iframe>" +
                    "<script src='https://player.vimeo.com/api/player.js'></script></body></html>";
            // Loading with the organisation's https domain as base gives the inline page that
            // origin instead of a blank data origin.
            String baseUrl = "https://" + mPrefs.getOrgDomainName();
            webview.loadDataWithBaseURL(baseUrl, vimeo_url, "text/html", "UTF-8", null);
        } else {
            webview.loadUrl(url);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity tracking runs only when Utility.isCountly allows it, and its stop
        // call is made before super.onStop.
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
     * Runs on the UI thread. When updateOfflineCourseList accepts the remaining time, the course's
     * files, validity and report are cleared. The home screen then opens on the "My Courses" tab
     * in a fresh task, and this screen closes.
     */
    private void onTimeExpired() {
        if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            Utility.deleteCourseOnFileSystem(mPrefs, mCourseId, mCourseType);
            mPrefs.updateValidityJson(mCourseId,timeRemaining, false);
            mPrefs.deleteCourseReport(mCourseId);
            Toast.makeText(SecondaryWebViewActivity.this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent mainActIntent = new Intent(SecondaryWebViewActivity.this, com.galridex.reader.activity.HomeScreenActivity.class);
            mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActIntent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(mainActIntent);
            finish();
        } else {
            // Not expired: the countdown stops, so later ticks neither decrement nor call this
            // again during this resume.
            viewingHourFlag = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (isCourse) {
            // Tells the table of contents screen to refresh the item once the completed call has
            // gone through.
            if (isCompleteCalled) {
                CourseTocActivity.sRefreshItemFlag = true;
            }
            if(isCourseOffline)
                mPrefs.enableCourseItem(mCourseId, mItemId);
        }
        // The timer is cancelled before finishing so no tick starts after the activity closes.
        stopTimerTask();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCourse) {
            // Reloaded on each resume, so the countdown restarts from the stored value rather than
            // the in-memory one.
            timeRemaining =mPrefs.getTimeRemaining(mCourseId);
            if (timeRemaining != null) {
                viewingHourFlag = true;
            }
        }
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the remaining time under the same lock the ticks use. Clearing viewingHourFlag
        // first stops any in-flight tick from decrementing further.
        if (isCourse) {
            synchronized (this) {
                if (viewingHourFlag && timeRemaining != null) {
                    viewingHourFlag = false;
                    if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                        // Signals the course list to reload after the stored validity changed.
                        MyCoursesFragment.sRefreshCourseListFlag = true;
                    }
                }
            }
        }

        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        // Wakes any thread waiting on this activity's monitor before the timer is cancelled.
        synchronized (this) {
            notifyAll();
        }
        stopTimerTask();
        super.onDestroy();
    }


    /**
     * Posts the session-create call off the main thread, because Android forbids network access on
     * the UI thread. pubId is always sent empty.
     */
    private void createVideoAnalyticsSessionInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> videoSessionData = new HashMap<>();
                videoSessionData.put("videoId", mItemId);
                videoSessionData.put("videoTitle", mItemTitle);
                videoSessionData.put("videoType", mItemType);
                videoSessionData.put("pubId", "");
                try {
                    ApiClient.doPostRequest("users/videoSession/create", videoSessionData);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

}
