// Stand-in for the Facebook SDK's FacebookRequestError (com.facebook:facebook-core, shrunk to com.facebook.j0), not served by Maven Central.
package com.facebook;

/** The error part of a Graph API answer: a code and a message. */
public final class j0 {
    private final int code;
    private final String message;

    public j0(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    /** The error code, as the cloud gaming calls read it. */
    public int a() {
        return code;
    }

    /** The error message. */
    public String c() {
        return message;
    }

    /** The error as an exception. */
    public g0 n() {
        return new m0(this, message);
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + code + ", errorMessage: " + message + "}";
    }
}
