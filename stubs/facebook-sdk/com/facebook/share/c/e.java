// Stand-in for the Facebook SDK's ShareContent (com.facebook:facebook-share, shrunk to com.facebook.share.c.e), not served by Maven Central.
package com.facebook.share.c;

import android.net.Uri;

/** What a share dialog shares; every kind may carry a link. */
public abstract class e {
    private final Uri contentUrl;

    protected e(a builder) {
        this.contentUrl = builder.contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    /** Builder of share content. */
    public abstract static class a {
        Uri contentUrl;

        /** Sets the link to share. */
        public a a(Uri uri) {
            contentUrl = uri;
            return this;
        }
    }
}
