// Stand-in for the Facebook SDK's FacebookServiceException (com.facebook:facebook-core, shrunk to com.facebook.m0), not served by Maven Central.
package com.facebook;

/** An error that the Graph API answered with. */
public class m0 extends g0 {
    private final j0 error;

    public m0(j0 error, String message) {
        super(message);
        this.error = error;
    }

    /** The request error behind this exception. */
    public j0 a() {
        return error;
    }
}
