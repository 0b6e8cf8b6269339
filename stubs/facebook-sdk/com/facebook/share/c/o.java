// Stand-in for the Facebook SDK's SharePhoto (com.facebook:facebook-share, shrunk to com.facebook.share.c.o), not served by Maven Central.
package com.facebook.share.c;

import android.graphics.Bitmap;

/** One photo to share. */
public final class o {
    private final Bitmap bitmap;

    private o(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap c() {
        return bitmap;
    }

    /** A new builder. */
    public static a b() {
        return new a();
    }

    public static final class a {
        private Bitmap bitmap;

        public a a(Bitmap photo) {
            bitmap = photo;
            return this;
        }

        public o a() {
            return new o(bitmap);
        }
    }
}
