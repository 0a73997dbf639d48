// Stand-in for android-youtube-player's UI controller: the stand-in player has no controls, so these settings change nothing. Not the library's code.
package com.pierfrancescosoffritti.youtubeplayer.ui;

public class PlayerUIController {

    public void showMenuButton(boolean show) {
    }

    public void showBufferingProgress(boolean show) {
    }

    public void showYouTubeButton(boolean show) {
    }
}
