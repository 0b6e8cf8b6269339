// Stand-in for the Facebook SDK's ShareDialog (com.facebook:facebook-share, shrunk to com.facebook.share.d.b), not served by Maven Central.
package com.facebook.share.d;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.c0;
import com.facebook.e0;
import com.facebook.g0;
import com.facebook.internal.v;
import com.facebook.share.c.e;
import com.facebook.share.c.g;
import com.facebook.share.c.p;

/**
 * Shares a link or photos through the share screen; the result comes back through the callback
 * manager as the new post's id.
 */
public final class b {
    private final Activity activity;

    public b(Activity activity) {
        this.activity = activity;
    }

    /** canShow: links and photos can be shared. */
    public static boolean c(Class<? extends e> contentType) {
        return contentType == g.class || contentType == p.class;
    }

    /** registerCallback. */
    public void a(c0 callbackManager, final e0<com.facebook.share.a> callback) {
        if (!(callbackManager instanceof v)) {
            throw new g0("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((v) callbackManager).a(v.c.Share.c(), new v.a() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    callback.onSuccess(new com.facebook.share.a(data.getStringExtra(FacebookActivity.EXTRA_POST_ID)));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new g0("Share failed (result " + resultCode + ")."));
                }
                return true;
            }
        });
    }

    /** show: opens the share screen for the content. */
    public void a(e content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE);
        activity.startActivityForResult(intent, v.c.Share.c());
    }
}
