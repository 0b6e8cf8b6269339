// Stand-in for the android-youtube-player library: the player's events.
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

/**
 * Lacks the library's duration, playback quality, rate and API-change events.
 */
public interface YouTubePlayerListener {
    void onReady(YouTubePlayer youTubePlayer);

    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);

    void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error);

    void onVideoId(YouTubePlayer youTubePlayer, String videoId);

    void onCurrentSecond(YouTubePlayer youTubePlayer, Float second);

    void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction);
}
