// Stand-in for the Facebook SDK's FacebookException (com.facebook:facebook-core, shrunk to com.facebook.g0), not served by Maven Central.
package com.facebook;

public class g0 extends RuntimeException {
    public g0(String message) {
        super(message);
    }
}
