// Stand-in for android-youtube-player's init listener, as the app implements it. Not the library's code.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerInitListener {

    void onInitSuccess(YouTubePlayer youTubePlayer);
}
