// Stand-in for android-youtube-player's YouTubePlayer: it plays nothing; it tells its listeners it is
// ready and hands the video it is asked to load to its view, which records and shows the id. Not the library's code.
package com.pierfrancescosoffritti.youtubeplayer.player;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {

    private final YouTubePlayerView mView;
    final List<AbstractYouTubePlayerListener> mListeners = new ArrayList<>();

    YouTubePlayer(YouTubePlayerView view) {
        mView = view;
    }

    public boolean addListener(AbstractYouTubePlayerListener listener) {
        return !mListeners.contains(listener) && mListeners.add(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        mView.showVideo(videoId, startSeconds);
    }
}
