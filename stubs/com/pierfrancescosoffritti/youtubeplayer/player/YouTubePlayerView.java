// Stand-in for android-youtube-player's YouTubePlayerView: a plain view with no web player. After
// initialize it creates a player, hands it to the init listener, then tells the player's listeners
// it is ready; it records and shows the id of the video it is asked to load. Not the library's code.
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.youtubeplayer.ui.PlayerUIController;

public class YouTubePlayerView extends FrameLayout {

    private final TextView mLabel;
    private final PlayerUIController mUiController = new PlayerUIController();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private YouTubePlayer mPlayer;
    private String mVideoId;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PlayerUIController getPlayerUIController() {
        return mUiController;
    }

    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        final YouTubePlayer player = new YouTubePlayer(this);
        mPlayer = player;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != player) return;
                initListener.onInitSuccess(player);
                for (AbstractYouTubePlayerListener l : player.mListeners.toArray(new AbstractYouTubePlayerListener[0])) {
                    l.onReady();
                }
            }
        });
    }

    /** The id of the video the player was last asked to load, or null. */
    public String getLoadedVideoId() {
        return mVideoId;
    }

    void showVideo(String videoId, float startSeconds) {
        if (mPlayer == null) return;
        mVideoId = videoId;
        mLabel.setText("YouTube video " + videoId + " from " + (int) startSeconds + " s");
    }

    public void release() {
        mPlayer = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
