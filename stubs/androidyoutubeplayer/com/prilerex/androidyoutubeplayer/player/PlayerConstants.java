// Stand-in for the android-youtube-player library: the player's states and errors, as the IFrame API reports them.
package com.prilerex.androidyoutubeplayer.player;

public final class PlayerConstants {
    private PlayerConstants() {}

    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED;

        /** The IFrame API's state number: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued. */
        public static PlayerState fromIFrameState(int state) {
            switch (state) {
                case -1: return UNSTARTED;
                case 0: return ENDED;
                case 1: return PLAYING;
                case 2: return PAUSED;
                case 3: return BUFFERING;
                case 5: return VIDEO_CUED;
                default: return UNKNOWN;
            }
        }
    }

    public enum PlayerError {
        UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER;

        /** The IFrame API's error number: 2, 5, 100, 101 and 150. */
        public static PlayerError fromIFrameError(int error) {
            switch (error) {
                case 2: return INVALID_PARAMETER_IN_REQUEST;
                case 5: return HTML_5_PLAYER;
                case 100: return VIDEO_NOT_FOUND;
                case 101:
                case 150: return VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER;
                default: return UNKNOWN;
            }
        }
    }
}
