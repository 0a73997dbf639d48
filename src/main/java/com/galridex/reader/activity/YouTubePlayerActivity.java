/*
 * Plays one YouTube video full screen and, while the screen is resumed, reports watch time to the
 * server every 15 seconds. The intent selects the mode: course extras switch on course progress,
 * completion and viewing-limit tracking, while video extras alone give a plain video analytics
 * session. onResume loads the remaining viewing time and starts the timer, and onPause saves that
 * time and cancels the timer. Back and destroy also release the player and stop the timer. The
 * timer threads and the UI thread share timeRemaining, viewingHourFlag and inputMap, and the
 * decrements lock on the activity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.youtubeplayer.ui.PlayerUIController;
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

public class YouTubePlayerActivity extends AppCompatActivity {

    /**
     * Intent extra keys for a standalone video; the id, type and title are sent when the analytics
     * session is created. COURSE_ID in the same intent replaces the item id.
     */
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TYPE = "video_type";
    public static final String VIDEO_TITLE = "video_title";
    private SessionUtility mPrefs;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Set when the intent carries COURSE_ID, and chooses the course branch in every tick, resume,
     * pause and back press.
     */
    private boolean isCourse = false;
    private boolean isCourseOffline = false;
    private String mItemId = "";
    private String mItemType = "";
    private String mItemTitle = "";
    private String mCourseId = "";
    private String mCourseType;
    /**
     * Shared by every tick; keys are overwritten on each use, so it holds itemId/time for course
     * items or videoId/time for standalone videos.
     */
    Map<String, String> inputMap = new HashMap<String, String>();
    private boolean isCompleteCalled = false;
    /**
     * Remaining viewing allowance for the course, in the same units as the 15 taken off per
     * 15-second tick; reloaded from prefs on each resume.
     */
    private Integer timeRemaining;
    /**
     * True only when prefs hold a time limit for this course; cleared when onTimeExpired decides
     * the course has not expired, or when onPause saves the time.
     */
    private boolean viewingHourFlag = false;
    private boolean isCompleted = false;
    Timer timer;
    TimerTask timerTask;

    /**
     * For a standalone video a new analytics session is created on every call, so each resume
     * starts a new session. The first tick comes 15 s after scheduling, then every 15 s. Each call
     * replaces the timer field, so onPause cancels the old timer before the next resume creates
     * another.
     */
    public void startTimer() {
        if (!isCourse && !mItemId.isEmpty()) {
            createVideoAnalyticsSessionInBackground();
        }

        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 15000, 15000);
    }

    /**
     * Nulling the field makes the repeat calls from onPause, onBackPressed and onDestroy harmless.
     */
    public void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // Each tick does its work on a new thread, because a Timer runs its tasks one
                // after another and a slow request would hold back later ticks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isCourse) {
                            // Offline, progress is credited in prefs and time is taken off
                            // locally; for example, with timeRemaining 30, two offline ticks bring
                            // it to 0 and the expiry check then runs on the UI thread.
                            if (!Utility.isInternetConnected(YouTubePlayerActivity.this)) {
                                mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                                if (viewingHourFlag) {
                                    synchronized (YouTubePlayerActivity.this) { timeRemaining -= 15; }
                                    if (timeRemaining <= 0) {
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
                                    // The completion request is sent at most once per activity
                                    // instance, and never when the intent marked the item as
                                    // completed. The flag is set after the request, so a failed
                                    // request is retried on the next online tick.
                                    if (!isCompleted && !isCompleteCalled) {
                                        ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<String,String>());
                                        isCompleteCalled = true;
                                    }

                                    // One tick's worth of watching, 15, credited to this item.
                                    inputMap.put("itemId", mItemId);
                                    inputMap.put("time", "15");

                                    ServiceResponse serviceResponse = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                                    // When the response carries timeRemaining, the server's value
                                    // replaces the local count and onTimeExpired decides whether
                                    // the course has lapsed; on any other response the local count
                                    // is reduced as it is offline.
                                    if (viewingHourFlag) {

                                        if (serviceResponse.getStatusCode() == 200 && serviceResponse.getResponse().contains("timeRemaining")) {
                                            JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                                            timeRemaining = jsonObject.getInt("timeRemaining");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onTimeExpired();
                                                }
                                            });
                                        } else {
                                            synchronized (YouTubePlayerActivity.this) { timeRemaining -= 15; }
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception from either request or the JSON parse skips
                                    // this tick entirely, so no time is deducted for it.
                                    e.printStackTrace();
                                }
                            }

                        } else if (!mItemId.isEmpty()){
                            inputMap.put("videoId", mItemId);
                            inputMap.put("time", "15");
                            try {
                                ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on during playback, and FLAG_SECURE keeps the window out of screenshots
        // and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_you_tube_player);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // XOR flips the immersive-sticky bit against whatever visibility flags the decor view
        // already has.
        int newUiOptions = uiOptions ^ View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        mPrefs = SessionUtility.getInstance(this);
        final Intent intent = getIntent();
        // YOUTUBE_ID is the video actually played; VIDEO_ID and ITEM_ID are used only for
        // reporting.
        final String youtubeId = intent.getStringExtra("YOUTUBE_ID");

        if (intent.hasExtra(VIDEO_ID)) {
            mItemId = intent.getStringExtra(VIDEO_ID);
            mItemType = intent.getStringExtra(VIDEO_TYPE);
            mItemTitle = intent.getStringExtra(VIDEO_TITLE);
        }

        // Course extras are read after the video extras, so ITEM_ID replaces any VIDEO_ID as the
        // reported item.
        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        }
        youTubePlayerView = findViewById(R.id.youtube_player_view);
        final YouTubePlayerView finalYouTubePlayerView = youTubePlayerView;
        PlayerUIController playerUiController = finalYouTubePlayerView.getPlayerUIController();
        playerUiController.showMenuButton(false);
        playerUiController.showBufferingProgress(true);
        playerUiController.showYouTubeButton(false);
        finalYouTubePlayerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // The video is loaded only once the player reports ready, starting at 0
                        // seconds.
                        initializedYouTubePlayer.loadVideo(youtubeId, 0);
                    }
                });
            }
        }, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When Utility.isCountly allows it, the Countly session is tied to this activity's start
        // and stop.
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
     * Runs on the UI thread because it shows a Toast and starts an activity. When
     * updateOfflineCourseList returns true, the course is handled as expired: its files are
     * deleted, validity is saved, its report is removed and the task is cleared back to the home
     * screen's My Courses tab. Otherwise time counting stops.
     */
    private void onTimeExpired() {
        if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            Utility.deleteCourseOnFileSystem(mPrefs, mCourseId, mCourseType);

            mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
            mPrefs.deleteCourseReport(mCourseId);

            Toast.makeText(YouTubePlayerActivity.this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent backIntent = new Intent(YouTubePlayerActivity.this, HomeScreenActivity.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            backIntent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(backIntent);
            finish();
        } else {
            viewingHourFlag = false;
        }
    }
    @Override
    public void onBackPressed() {

        if (isCourse) {
            // The static flag is set only if the completion request went through during this
            // visit; offline courses also get the item enabled in prefs.
            if (isCompleteCalled) {
                CourseTocActivity.sRefreshItemFlag = true;
            }
            if (isCourseOffline) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
        }
        // The player is released and the timer stopped before finishing, so no tick runs after the
        // screen closes.
        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
        stopTimerTask();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCourse) {
            // Reloaded on each resume, so a value saved by onPause carries over; a null result
            // leaves time counting off.
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            if (timeRemaining != null) {
                viewingHourFlag = true;
            }
        }
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isCourse) {
            // Locks on the activity like the tick decrements. The flag is cleared first, so the
            // time is saved at most once per pause.
            synchronized (this) {
                if (viewingHourFlag && timeRemaining != null) {
                    viewingHourFlag = false;
                    if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                        MyCoursesFragment.sRefreshCourseListFlag = true;
                    }
                }
            }
        }
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // Wakes any thread waiting on this activity's monitor before teardown.
            this.notifyAll();
        }
        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
        stopTimerTask();
        super.onDestroy();
    }

    private void createVideoAnalyticsSessionInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // A local map, separate from the shared inputMap. pubId is sent empty, and request
                // failures are only logged, so playback goes on without a session.
                Map<String, String> inputMap = new HashMap<>();
                inputMap.put("videoId", mItemId);
                inputMap.put("videoTitle", mItemTitle);
                inputMap.put("videoType", mItemType);
                inputMap.put("pubId", "");
                try {
                    ApiClient.doPostRequest("users/videoSession/create", inputMap);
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
