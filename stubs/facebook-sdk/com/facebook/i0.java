// Stand-in for the Facebook SDK's FacebookOperationCanceledException (com.facebook:facebook-core, shrunk to com.facebook.i0), not served by Maven Central.
package com.facebook;

public class i0 extends g0 {
    public i0(String message) {
        super(message);
    }
}
