// Stand-in for the android-youtube-player library: a listener that ignores every event it does not override.
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
    @Override public void onReady(YouTubePlayer youTubePlayer) {}

    @Override public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {}

    @Override public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {}

    @Override public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {}

    @Override public void onCurrentSecond(YouTubePlayer youTubePlayer, Float second) {}

    @Override public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction) {}
}
