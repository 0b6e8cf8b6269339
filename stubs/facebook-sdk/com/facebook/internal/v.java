// Stand-in for the Facebook SDK's CallbackManagerImpl (com.facebook:facebook-core, shrunk to com.facebook.internal.v), not served by Maven Central.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.c0;

import java.util.HashMap;
import java.util.Map;

/** Routes activity results to the callback registered under their request code. */
public final class v implements c0 {
    /** The request codes of the SDK's screens. */
    public enum c {
        Login, Share, GameRequest;

        /** The request code of this screen. */
        public int c() {
            return 0x7F00 + ordinal();
        }
    }

    /** A registered result handler. */
    public interface a {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, a> callbacks = new HashMap<>();

    public void a(int requestCode, a callback) {
        synchronized (callbacks) {
            callbacks.put(requestCode, callback);
        }
    }

    @Override
    public boolean a(int requestCode, int resultCode, Intent data) {
        a callback;
        synchronized (callbacks) {
            callback = callbacks.get(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
