/*
 * Shows one live class: it reads the seconds until start, a live flag and an ended flag from the
 * launching intent (or from saved state) and then shows either a cover image with a countdown or
 * message, or the stream page in a WebView. When the countdown ends, or the class has not yet
 * started, startLiveVideo fetches the class status in the background and polls again every 5 s
 * until the class is live or ended, or the activity is finishing. Between onStart and onStop a
 * java.util.Timer separately posts a 15-second time update for the item every 15 s. An auth-token
 * mismatch reply to either request opens the login screen and finishes this activity. The fields
 * timeToLive, streamUrl, isLive and isStreamEnded are shared by onCreate, the poll, the lifecycle
 * callbacks and the saved state.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveClassActivity extends AppCompatActivity {

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, where the saved values
     * override the intent extras after the activity is recreated.
     */
    private static final String KEY_TIME_TO_LIVE = "time_to_live";
    private static final String KEY_IS_LIVE = "is_live";
    private static final String KEY_IS_STREAM_ENDED = "is_stream_ended";
    private static final String KEY_STREAM_URL = "stream_url";
    private TextView mTimerTextview;
    private TextView mPreMessageTextView;
    private TextView mTimerLabel;
    private WebView mWebView;
    /**
     * One map reused by every time-update run; each run overwrites the same two keys.
     */
    Map<String, String> inputMap = new HashMap<>();
    private CountDownTimer countDownTimer;
    private String mItemId = "";
    private String mItemTitle = "";
    private String mCourseId = "";
    private boolean isTimerShown = false;
    /**
     * Seconds until the class goes live, multiplied by 1000 for the countdown and lowered by one
     * on each one-second tick, so saved state holds roughly the time still remaining.
     */
    private long timeToLive = 0;
    boolean isLive = false;
    boolean isStreamEnded = false;
    private String startDate;
    private String postLiveMessage;
    private String preLiveMessage;
    private String streamUrl;
    /**
     * Set only in onDestroy; the poll result handler checks it so that no further poll is
     * scheduled.
     */
    private boolean mIsDestroyed = false;

    Timer timer;
    TimerTask timerTask;
    private LinearLayout timerView;
    private ImageView mThumbnail;
    private GlideRequests mGlideRequests;

    /**
     * Called from onStart; each call builds a fresh Timer and task, because a cancelled Timer
     * cannot be scheduled again.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 15000ms the TimerTask will run every 15 sec
        timer.schedule(timerTask, 15000, 15000);
    }

    /**
     * Nulling the timer after cancel makes a second call a no-op, since both onStop and onDestroy
     * call this.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The task runs on the Timer's own thread, and each run starts one more thread that sends the
     * update.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        inputMap.put("itemId", mItemId);
                        // Each run reports 15 seconds, which matches the 15000 ms period set in
                        // startTimer.
                        inputMap.put("time", "15");

                        ServiceResponse serviceResponse = null;

                        // Any exception leaves serviceResponse null, so this run does nothing more
                        // and the next run tries again.
                        try {
                            serviceResponse = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The redirect and finish are posted with runOnUiThread because this code
                        // runs on a worker thread.
                        if (serviceResponse != null && serviceResponse.getResponse().equals("Auth token do not match")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.startLoginActivity(LiveClassActivity.this);
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
            }
        };
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);

        // Keep-screen-on is cleared in onPause and added again in onResume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // block screenshots and screen recording
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.live_class_bg_color));
        }

        mWebView = findViewById(R.id.webview);

        // Missing extras give null strings, 0 for TIME_TO_LIVE and false for the two flags.
        Intent i = getIntent();
        mItemId = i.getStringExtra("ITEM_ID");
        mCourseId = i.getStringExtra("COURSE_ID");
        mItemTitle = i.getStringExtra("ITEM_TITLE");
        timeToLive = i.getLongExtra("TIME_TO_LIVE", 0);
        preLiveMessage = i.getStringExtra("PRE_LIVE_MESSAGE");
        postLiveMessage = i.getStringExtra("POST_LIVE_MESSAGE");
        startDate = i.getStringExtra("START_DATE");
        isLive = i.getBooleanExtra("IS_LIVE", false);
        isStreamEnded = i.getBooleanExtra("IS_STREAM_ENDED", false);
        streamUrl = i.getStringExtra("URL");

        mTimerTextview = findViewById(R.id.timer_text);

        mPreMessageTextView = findViewById(R.id.message_text);

        mTimerLabel = findViewById(R.id.timer_label);

        timerView = findViewById(R.id.timer_view);
        mThumbnail = findViewById(R.id.thumbnail);

        // Only the flags, timeToLive and streamUrl are restored; the messages and start date
        // always come from the intent, and streamUrl keeps its intent value when the key is
        // absent.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean(KEY_IS_LIVE);
            isStreamEnded = savedInstanceState.getBoolean(KEY_IS_STREAM_ENDED);
            timeToLive = savedInstanceState.getLong(KEY_TIME_TO_LIVE);
            streamUrl = savedInstanceState.getString(KEY_STREAM_URL, streamUrl);
        }

        mGlideRequests = GlideApp.with(this);

        // The cover image is looked up by item id, and the local course cover drawable is shown if
        // loading fails.
        mGlideRequests
                .load("https://learn.example/readerapi/videos/" + mItemId + "/cover")
                .error(R.drawable.bg_course_cover)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mThumbnail);

        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        final int sdkVersion = Build.VERSION.SDK_INT;

        // Page requests for resources such as camera or microphone are granted in full only when
        // the page origin matches the stream URL, and denied otherwise.
        mWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            // For Android 5.0
            public void onPermissionRequest(PermissionRequest request) {
                // approve access for the live class stream page only
                if (isStreamOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        isTimerShown = true;

        // The branches are checked in order, so a positive countdown wins even if isLive is also
        // true.
        if (timeToLive > 0) {
            mThumbnail.setVisibility(View.VISIBLE);

            timerView.setVisibility(View.VISIBLE);
            mTimerLabel.setVisibility(View.VISIBLE);
            mPreMessageTextView.setVisibility(View.VISIBLE);

            // 86400 seconds is one day: for example, 90000 s shows only the label with the start
            // date, and in that case neither a countdown nor a poll is started here.
            if (timeToLive > 86400) {
                mTimerLabel.setText(getString(R.string.live_class_timer_label, startDate));
                mTimerTextview.setVisibility(View.GONE);
            } else {
                mTimerLabel.setText(getString(R.string.time_to_go_live));
                mTimerTextview.setVisibility(View.VISIBLE);

                // For example, timeToLive 3600 starts a 3,600,000 ms countdown that ticks every
                // 1000 ms.
                startGoLiveTimer();
            }

            mPreMessageTextView.setText(preLiveMessage);
        } else if (isLive) {
            // Live: all overlay views are hidden and the stream page loads straight away.
            isTimerShown = false;
            timerView.setVisibility(View.GONE);
            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.GONE);
            mThumbnail.setVisibility(View.GONE);
            mWebView.loadUrl(streamUrl);
        } else if (isStreamEnded) {
            // Ended: the post-class message is shown, and no poll is scheduled.
            mThumbnail.setVisibility(View.VISIBLE);

            timerView.setVisibility(View.VISIBLE);
            mTimerTextview.setVisibility(View.GONE);

            mTimerLabel.setText("Live Class has ended");
            mTimerLabel.setVisibility(View.VISIBLE);

            mPreMessageTextView.setText(postLiveMessage);
        } else {
            //stream not ended, not started yet......
            mThumbnail.setVisibility(View.VISIBLE);

            timerView.setVisibility(View.VISIBLE);
            mTimerTextview.setVisibility(View.GONE);

            mTimerLabel.setText("Live Class has not yet started");
            mTimerLabel.setVisibility(View.VISIBLE);

            mPreMessageTextView.setText(preLiveMessage);

            // The Handler is created on the main thread here, so the first status poll runs there
            // after 5 s and starts the background fetch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLiveVideo();
                }
            }, 5000);
        }
    }

    private boolean isStreamOrigin(Uri origin) {
        if (origin == null || streamUrl == null || streamUrl.isEmpty()) {
            return false;
        }
        Uri stream = Uri.parse(streamUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(stream.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(stream.getHost())
                && origin.getPort() == stream.getPort();
    }

    private void startGoLiveTimer() {
        isTimerShown = true;
        // Called only from onCreate; the seconds are turned into milliseconds for the countdown.
        countDownTimer = new LiveClassActivity.LiveClassTimer(timeToLive * 1000, 1000);
        countDownTimer.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner class, so its callbacks can update the activity's views and fields directly.
     */
    private class LiveClassTimer extends CountDownTimer {

        private LiveClassTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String secondsText, minutesText, hoursText;
            // Example: millisUntilFinished 3,725,000 gives 3725 s, so seconds 5, minutes 62 % 60 =
            // 2 and hours 1, which displays "01h:02m:05s".
            int seconds = (int) (millisUntilFinished / 1000) % 60;
            secondsText = "" + seconds;

            int minutes = ((int) ((millisUntilFinished / (1000 * 60)) % 60));
            minutesText = "" + minutes;

            int hours = ((int) ((millisUntilFinished / (1000 * 60 * 60)) % 24));
            hoursText = "" + hours;

            if (seconds < 10) {
                secondsText = "0" + seconds;
            }

            if (minutes < 10) {
                minutesText = "0" + minutes;
            }

            // Both the zero case and the single-digit case give a two-digit hour field.
            if (hours == 0) {
                hoursText = "00";
            } else if (hours < 10) {
                hoursText = "0" + hours;
            }

            timeToLive -= 1;

            mTimerTextview.setText(hoursText + "h:"
                    + minutesText + "m:" + secondsText + "s");
        }

        @Override
        public void onFinish() {
            // Instead of assuming the class is live, the countdown's end raises the
            // CourseTocActivity refresh flag and fetches the real status.
            CourseTocActivity.sRefreshItemFlag = true;
            isTimerShown = false;
            mThumbnail.setVisibility(View.VISIBLE);

            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.VISIBLE);

            startLiveVideo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four values are what onCreate reads back when savedInstanceState is not null.
        outState.putLong(KEY_TIME_TO_LIVE, timeToLive);
        outState.putBoolean(KEY_IS_LIVE, isLive);
        outState.putBoolean(KEY_IS_STREAM_ENDED, isStreamEnded);
        outState.putString(KEY_STREAM_URL, streamUrl);
    }

    private void startLiveVideo() {
        // The background step returns one status string, "true", "false", "no_internet" or the
        // auth-mismatch text, and onPostExecute branches on it on the main thread.
        AsyncTask<Void, Void, String> x = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                if (Utility.isInternetConnected(LiveClassActivity.this)) {

                    // Default response with an empty body and Utility.NULL_STATUS_CODE; it is
                    // replaced by the request result, or the method returns early on exception.
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                    HashMap<String, String> keyValuePair = new HashMap<String, String>();

                    try {
                        // The GET sends an empty parameter map; an IllegalStateException or
                        // IOException both map to "false".
                        response = ApiClient.doGetRequest("v1/courses/" + mCourseId + "/liveclasses/" + mItemId + "/get", keyValuePair, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    // The mismatch text is checked before the status code, so it wins whatever
                    // code came back.
                    if (response.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else if (response.getStatusCode() == 200) {
                        try {
                            // Expects a top-level secondsTillLive and url plus a nested resource
                            // object holding the messages and flags. Missing optional keys fall
                            // back to 0, "" or false, but a missing resource object throws
                            // JSONException and yields "false".
                            JSONObject jobj = new JSONObject(response.getResponse());
                            JSONObject resourceObj = jobj.getJSONObject("galridex:resource");

                            timeToLive = jobj.optLong("secondsTillLive", 0);
                            streamUrl = jobj.optString("url", "");

                            preLiveMessage = resourceObj.optString("galridex:preClassMessage", "");
                            postLiveMessage = resourceObj.optString("galridex:postClassMessage", "");

                            isLive = resourceObj.optBoolean("galridex:isLive", false);
                            isStreamEnded = resourceObj.optBoolean("galridex:streamEnded", false);

                            return "true";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }

                    } else {
                        return "false";
                    }
                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Skips UI updates and the next poll once the activity is closing or destroyed,
                // which ends the 5 s polling loop.
                if (isFinishing() || mIsDestroyed) {
                    return;
                }

                if (s.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(LiveClassActivity.this);
                    LiveClassActivity.this.finish();
                } else if (s.equals("false")) {
                    // A failed request shows a toast and polls again after 5 s, so errors never
                    // end the loop.
                    Toast.makeText(LiveClassActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLiveVideo();
                        }
                    }, 5000);
                } else if (s.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLiveVideo();
                        }
                    }, 5000);
                } else if (s.equals("true")) {
                    // A positive secondsTillLive is not turned into a countdown here; unless the
                    // class is live or ended, the last branch simply polls again after 5 s.
                    isTimerShown = true;

                    if (isLive) {
                        // Both terminal outcomes raise the CourseTocActivity refresh flag and
                        // schedule no further poll.
                        CourseTocActivity.sRefreshItemFlag = true;

                        isTimerShown = false;
                        timerView.setVisibility(View.GONE);
                        mTimerLabel.setVisibility(View.GONE);
                        mTimerTextview.setVisibility(View.GONE);
                        mPreMessageTextView.setVisibility(View.GONE);
                        mThumbnail.setVisibility(View.GONE);
                        mWebView.loadUrl(streamUrl);
                    } else if (isStreamEnded) {
                        CourseTocActivity.sRefreshItemFlag = true;

                        mThumbnail.setVisibility(View.VISIBLE);

                        timerView.setVisibility(View.VISIBLE);
                        mTimerTextview.setVisibility(View.GONE);

                        mTimerLabel.setText("Live Class has ended");
                        mTimerLabel.setVisibility(View.VISIBLE);

                        mPreMessageTextView.setText(postLiveMessage);
                    } else {
                        mThumbnail.setVisibility(View.VISIBLE);

                        timerView.setVisibility(View.VISIBLE);
                        mTimerTextview.setVisibility(View.GONE);

                        mTimerLabel.setText("Live Class has not yet started.");
                        mTimerLabel.setVisibility(View.VISIBLE);

                        mPreMessageTextView.setText(preLiveMessage);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startLiveVideo();
                            }
                        }, 5000);
                    }
                }
            }
        };
        // The three nulls fill the Void varargs; the task takes no input.
        x.execute(null, null, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopTimerTask in onStop, so time updates are sent only while the activity is
        // started.
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Loading a local placeholder page stops the stream's audio and video while the screen is
        // paused. onResume loads streamUrl again while the class is live.
        mWebView.loadUrl("file:///android_asset/loading.html");
        // Keep-screen-on is dropped while paused and added again in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stream is loaded only while the class is live.
        if (isLive) {
            mWebView.loadUrl(streamUrl);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set first, so a poll result that arrives later returns without scheduling
        // another poll.
        mIsDestroyed = true;
        stopTimerTask();
        // Cancelling the countdown stops onFinish from starting a status poll after the activity
        // is destroyed.
        if (countDownTimer != null) {
            this.countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
