// Stand-in for android-youtube-player's listener base class: the one callback the app overrides. Not the library's code.
package com.pierfrancescosoffritti.youtubeplayer.player;

public abstract class AbstractYouTubePlayerListener {

    public void onReady() {
    }
}
