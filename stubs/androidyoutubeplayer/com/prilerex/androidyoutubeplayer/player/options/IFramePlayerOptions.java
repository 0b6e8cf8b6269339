// Stand-in for the android-youtube-player library: the IFrame player's playerVars.
package com.prilerex.androidyoutubeplayer.player.options;

import org.json.JSONException;
import org.json.JSONObject;

public final class IFramePlayerOptions {
    private final JSONObject playerVars;

    private IFramePlayerOptions(JSONObject playerVars) {
        this.playerVars = playerVars;
    }

    /** The playerVars object handed to the IFrame API. */
    @Override
    public String toString() {
        return playerVars.toString();
    }

    public static final class Builder {
        private final JSONObject playerVars = new JSONObject();

        /** A null value leaves the key out. */
        public Builder addString(String key, String value) {
            try {
                playerVars.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public IFramePlayerOptions build() {
            return new IFramePlayerOptions(playerVars);
        }
    }
}
