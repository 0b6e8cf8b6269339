// Stand-in for the android-youtube-player library: the player's commands.
package com.prilerex.androidyoutubeplayer.player;

public interface YouTubePlayer {
    /** Loads the video and plays it from startSeconds. */
    void loadVideo(String videoId, float startSeconds);

    /** Loads the video's thumbnail and waits for play. */
    void cueVideo(String videoId, float startSeconds);
}
