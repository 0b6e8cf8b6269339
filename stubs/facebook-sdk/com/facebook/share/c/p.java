// Stand-in for the Facebook SDK's SharePhotoContent (com.facebook:facebook-share, shrunk to com.facebook.share.c.p), not served by Maven Central.
package com.facebook.share.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Photos to share. */
public final class p extends e {
    private final List<o> photos;

    private p(b builder) {
        super(builder);
        photos = Collections.unmodifiableList(new ArrayList<>(builder.photos));
    }

    public List<o> h() {
        return photos;
    }

    /** A new builder. */
    public static b a() {
        return new b();
    }

    public static final class b extends e.a {
        private final List<o> photos = new ArrayList<>();

        /** Adds a photo. */
        public b a(o photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public p g() {
            return new p(this);
        }
    }
}
