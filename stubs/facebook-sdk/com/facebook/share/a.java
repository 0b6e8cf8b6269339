// Stand-in for the Facebook SDK's Sharer.Result (com.facebook:facebook-share, shrunk to com.facebook.share.a), not served by Maven Central.
package com.facebook.share;

public final class a {
    private final String postId;

    public a(String postId) {
        this.postId = postId;
    }

    /** The id of the new post. */
    public String a() {
        return postId;
    }
}
