// Stand-in for the Facebook SDK's CallbackManager (com.facebook:facebook-core, shrunk to com.facebook.c0), not served by Maven Central.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.v;

/**
 * Receives the activity results of the SDK's screens and hands each to the callback registered
 * for its request code.
 */
public interface c0 {
    /** onActivityResult: true when a callback took the result. */
    boolean a(int requestCode, int resultCode, Intent data);

    /** Factory. */
    final class a {
        private a() {
        }

        public static c0 a() {
            return new v();
        }
    }
}
