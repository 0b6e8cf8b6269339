// Stand-in for the android-youtube-player library: the UI drawn over the player.
package com.prilerex.androidyoutubeplayer.ui;

public interface PlayerUiController {
    PlayerUiController showUi(boolean visible);
}
