/*
 * Plays one video from the intent's data URI in a full-screen VideoView and lets the user switch
 * quality and speed through two bottom-sheet dialogs that call back into changePlayBackQuality and
 * changePlayBackSpeed. The COURSE_ID extra splits the behaviour. Course videos reload the stored
 * remaining viewing time in onResume, report 15 s per timer tick to the course endpoint (or to
 * local progress when offline), and post a completed call once. Other videos with an ITEM_ID post
 * a session on each resume and a 15 s update per tick. The remaining time is shared by the timer
 * thread and the UI thread under the activity's monitor and is written back in onPause. The timer
 * runs only between onResume and onPause, and sample course videos get none.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.VideoQualityBottomSheetDialog;
import com.galridex.reader.fragments.VideoSpeedBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Plays a course or library video (the intent's data: an HLS/MP4 URL or a local index) with a
 * quality and a speed choice. Course videos report 15 s of watching at a time, are marked
 * completed once, and count down the course's viewing hours (expiry deletes the course, as in
 * YouTubePlayerActivity); library videos report a video session.
 */
public class VideoPlayerActivity2 extends AppCompatActivity implements VideoQualityBottomSheetDialog.PlayerSettingListener,
        VideoSpeedBottomSheetDialog.PlayerSettingListener {

    private static final String TAG = "VideoPlayerActivity2";
    private SessionUtility mPrefs;
    private VideoView mVideoView;
    private MediaPlayer mMediaPlayer;
    /**
     * Holds the label of the current choice; changePlayBackQuality compares it with the Auto, Low
     * and High strings.
     */
    private String mQuality;
    /**
     * Kept apart from the player so that a speed chosen before preparation is applied in
     * onPrepared.
     */
    private float mSpeed = 1.0f;
    private boolean isCourse;
    private boolean isCourseOffline;
    private boolean isSample;
    private boolean isCompleted;
    /**
     * Set after the completed POST returns without throwing, so it is sent at most once per
     * screen; onBackPressed reads it to refresh the table of contents.
     */
    private boolean isCompleteCalled;
    /**
     * An empty id turns off every library-video session call in onResume and onTick.
     */
    private String mItemId = "";
    private String mItemTitle = "";
    private String mItemType = "";
    private String mCourseId = "";
    private String mCourseType;
    /**
     * Null when the preferences hold no limit for the course; drops by 15 on each 15-second tick
     * unless the server sends its own figure.
     */
    private Integer timeRemaining;
    /**
     * True only while a limit is being counted; cleared after the write-back in onPause or when
     * onTimeExpired finds the course still valid, which stops further counting.
     */
    private boolean viewingHourFlag;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE marks the window as secure content, so the system blocks screenshots and
        // display on non-secure screens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_video_player2);
        restUiFlags();
        mPrefs = SessionUtility.getInstance(this);
        // Auto is the default, which matches changePlayBackQuality returning the master playlist
        // unchanged.
        mQuality = getString(R.string.auto);
        Intent intent = getIntent();
        if (intent.hasExtra("ITEM_ID")) mItemId = intent.getStringExtra("ITEM_ID");
        if (intent.hasExtra("ITEM_TITLE")) mItemTitle = intent.getStringExtra("ITEM_TITLE");
        if (intent.hasExtra("ITEM_TYPE")) mItemType = intent.getStringExtra("ITEM_TYPE");
        // The presence of COURSE_ID alone selects course mode; the other course extras default to
        // false.
        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        }
        ((TextView) findViewById(R.id.video_title)).setText(mItemTitle);
        // Position in milliseconds, applied by onPrepared once the player is ready.
        final long seekTo = intent.getLongExtra("SEEK_TO", 0);
        final View progressBar = findViewById(R.id.video_progress_bar);
        mVideoView = findViewById(R.id.video_view);
        mVideoView.setMediaController(new MediaController(this));
        // Fires after every setVideoURI, including a quality switch, so the new player is stored
        // and the chosen speed is reapplied each time.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                progressBar.setVisibility(View.GONE);
                changePlayBackSpeed(mSpeed);
                if (seekTo > 0) mp.seekTo((int) seekTo);
                mp.start();
            }
        });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not report completion.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(VideoPlayerActivity2.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mVideoView.setVideoURI(intent.getData());
        findViewById(R.id.video_quality_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoQualityBottomSheetDialog dialog = new VideoQualityBottomSheetDialog();
                Bundle args = new Bundle();
                args.putString("QUALITY", mQuality);
                dialog.setArguments(args);
                dialog.setListener(VideoPlayerActivity2.this);
                dialog.show(getSupportFragmentManager(), "quality");
            }
        });
        findViewById(R.id.video_speed_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSpeedBottomSheetDialog dialog = new VideoSpeedBottomSheetDialog();
                // Passes the current speed so the dialog can mark the active choice.
                dialog.updateCurrentSpeed(mSpeed);
                dialog.setListener(VideoPlayerActivity2.this);
                dialog.show(getSupportFragmentManager(), "speed");
            }
        });
    }

    /** Plays the variant of the stream's HLS master playlist that fits the choice (Auto: the master), at the same position. */
    @Override
    public void changePlayBackQuality(final String quality) {
        // Stored before the lookup, so the dialog shows the new label even if no variant is found.
        mQuality = quality;
        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {
                Uri master = getIntent().getData();
                // Auto needs no download; it plays the master URI itself.
                if (quality.equals(getString(R.string.auto))) return master;
                // The map is keyed by bandwidth, so its values come out lowest-first. A repeated
                // bandwidth keeps the last URI.
                TreeMap<Long, String> variants = new TreeMap<Long, String>();
                try (InputStream in = ApiClient.doGetInputStream(new URL(master.toString()))) {
                    // Captures each stream entry's BANDWIDTH attribute and the next non-blank
                    // token, the variant's URI. A relative URI is resolved against the master,
                    // e.g. ".../v/master.m3u8" with "720/i.m3u8" gives ".../v/720/i.m3u8".
                    Matcher m = Pattern.compile("#EXT-X-STREAM-INF:(?:.*,)?BANDWIDTH=(\\d+).*\\s+(\\S+)").matcher(IOUtils.toString(in, "UTF-8"));
                    while (m.find()) variants.put(Long.valueOf(m.group(1)), URI.create(master.toString()).resolve(m.group(2)).toString());
                } catch (Exception e) {
                    // A failed read leaves the map empty, so the method returns null and the
                    // current stream keeps playing.
                    Log.e(TAG, "Master playlist not read", e);
                }
                List<String> uris = new ArrayList<String>(variants.values());
                // Low takes index 0, High the last index and any other label the middle, size / 2.
                // With 4 variants Medium picks index 2; with 1 variant every label picks it.
                return uris.isEmpty() ? null : Uri.parse(uris.get(quality.equals(getString(R.string.low)) ? 0
                        : quality.equals(getString(R.string.high)) ? uris.size() - 1 : uris.size() / 2));
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (uri == null) return;
                // The position is read before setVideoURI resets playback, then restored on the
                // new stream.
                int position = mVideoView.getCurrentPosition();
                mVideoView.setVideoURI(uri);
                mVideoView.seekTo(position);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void changePlayBackSpeed(float speed) {
        mSpeed = speed;
        // PlaybackParams needs API 23. Before preparation only mSpeed is stored, and onPrepared
        // applies it.
        if (mMediaPlayer != null && Build.VERSION.SDK_INT >= 23) {
            try {
                // setPlaybackParams can throw for a speed the player cannot handle; the error is
                // logged and the old speed stays.
                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(speed));
            } catch (RuntimeException e) {
                Log.e(TAG, "Speed not supported", e);
            }
        }
    }

    @Override
    public void restUiFlags() {
        // Sticky immersive mode keeps the status and navigation bars hidden; a swipe shows them
        // only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Samples do not count viewing time. The limit is reloaded on every resume because onPause
        // may have saved a new value.
        if (isCourse && !isSample) {
            synchronized (this) {
                timeRemaining = mPrefs.getTimeRemaining(mCourseId);
                viewingHourFlag = timeRemaining != null;
            }
        }
        // A library video opens a new session on every resume.
        if (!isCourse && !mItemId.isEmpty()) {
            post("users/videoSession/create", "videoTitle", mItemTitle, "videoType", mItemType, "pubId", "");
        }
        // A new timer is made on each resume and cancelled in onPause. The first tick fires after
        // 15 s and then every 15 s on the Timer's own thread.
        if (!isSample) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTick();
                }
            }, 15000, 15000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (this) {
            // The time is written back only while counting. Clearing the flag stops later pauses
            // or ticks from counting until the next resume reloads it.
            if (isCourse && viewingHourFlag && timeRemaining != null) {
                viewingHourFlag = false;
                if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                    mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                    MyCoursesFragment.sRefreshCourseListFlag = true;
                }
            }
        }
        stopTimer();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** One 15-s tick (on the timer thread). */
    void onTick() {
        if (!isCourse) {
            if (!mItemId.isEmpty()) post("users/videoSession/time/update", "videoId", mItemId, "time", "15");
            return;
        }
        // When offline, progress is stored locally and the limit counts down locally. For example,
        // 30 remaining reaches 0 after two ticks and triggers expiry.
        if (!Utility.isInternetConnected(this)) {
            mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
            synchronized (this) {
                if (viewingHourFlag) {
                    timeRemaining -= 15;
                    if (timeRemaining <= 0) expireOnUiThread();
                }
            }
            return;
        }
        try {
            // Sent on the first online tick of an unfinished video. The flag is set only if the
            // call does not throw, so a failure is retried on the next tick.
            if (!isCompleted && !isCompleteCalled) {
                ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<String, String>());
                isCompleteCalled = true;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("itemId", mItemId);
            params.put("time", "15");
            ServiceResponse response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", params);
            synchronized (this) {
                if (viewingHourFlag) {
                    // A server figure replaces the local count and always goes to onTimeExpired,
                    // which decides through Utility.updateOfflineCourseList. Otherwise the count
                    // drops by 15. onTimeExpired runs later on the UI thread, so it does not
                    // contend with this lock.
                    if (response.getStatusCode() == 200 && response.getResponse().contains("timeRemaining")) {
                        timeRemaining = new JSONObject(response.getResponse()).getInt("timeRemaining");
                        expireOnUiThread();
                    } else {
                        timeRemaining -= 15;
                    }
                }
            }
        } catch (Exception e) {
            // On a network or JSON failure this tick neither reports nor counts.
            Log.e(TAG, "Time update failed", e);
        }
    }

    /**
     * Expiry shows a toast and starts an activity, so it is posted from the timer thread to the
     * main thread.
     */
    private void expireOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onTimeExpired();
            }
        });
    }

    /** Ends the course when its viewing time is used up (Utility.updateOfflineCourseList decides); else stops counting. */
    private synchronized void onTimeExpired() {
        if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            Utility.deleteCourseOnFileSystem(mPrefs, mCourseId, mCourseType);
            mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
            mPrefs.deleteCourseReport(mCourseId);
            Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent backIntent = new Intent(this, HomeScreenActivity.class);
            // CLEAR_TASK with NEW_TASK makes the home screen the root of a fresh task, so Back
            // cannot return to this player.
            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            backIntent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(backIntent);
            finish();
        } else {
            viewingHourFlag = false;
        }
    }

    /**
     * keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * background thread.
     */
    private void post(final String path, final String... keyValues) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> map = new HashMap<String, String>();
                // videoId is put first, so a pair with the same key overrides it.
                map.put("videoId", mItemId);
                for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
                try {
                    // Failures are only logged, with no retry.
                    ApiClient.doPostRequest(path, map);
                } catch (Exception e) {
                    Log.e(TAG, path + " failed", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        if (isCourse) {
            // Tells CourseTocActivity to refresh its items once this video was reported completed.
            if (isCompleteCalled) CourseTocActivity.sRefreshItemFlag = true;
            if (isCourseOffline) mPrefs.enableCourseItem(mCourseId, mItemId);
        }
        stopTimer();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        // Releases the player after the timer is stopped, so no tick runs against a torn-down
        // screen.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
