// Stand-in for the Facebook SDK's ShareLinkContent (com.facebook:facebook-share, shrunk to com.facebook.share.c.g), not served by Maven Central.
package com.facebook.share.c;

/** A link to share. */
public final class g extends e {
    private g(a builder) {
        super(builder);
    }

    public static final class a extends e.a {
        public g g() {
            return new g(this);
        }
    }
}
