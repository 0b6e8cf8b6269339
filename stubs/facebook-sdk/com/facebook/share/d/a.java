// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook:facebook-share, shrunk to com.facebook.share.d.a), not served by Maven Central.
package com.facebook.share.d;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.c0;
import com.facebook.e0;
import com.facebook.g0;
import com.facebook.internal.v;
import com.facebook.share.c.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a game request through the request screen; the result names the request and the users it
 * went to (the content's named recipients, none when only a filter was given).
 */
public final class a {
    /** The sent request. */
    public static final class d {
        private final String requestId;
        private final List<String> recipients;

        public d(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String a() {
            return requestId;
        }

        public List<String> b() {
            return recipients;
        }
    }

    private final Activity activity;

    public a(Activity activity) {
        this.activity = activity;
    }

    /** The request code of the request screen. */
    public int d() {
        return v.c.GameRequest.c();
    }

    /** registerCallback. */
    public void a(c0 callbackManager, final e0<d> callback) {
        if (!(callbackManager instanceof v)) {
            throw new g0("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((v) callbackManager).a(d(), new v.a() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> recipients = data.getStringArrayListExtra(FacebookActivity.EXTRA_RECIPIENTS);
                    callback.onSuccess(new d(data.getStringExtra(FacebookActivity.EXTRA_REQUEST_ID),
                            recipients == null ? new ArrayList<String>() : recipients));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new g0("Game request failed (result " + resultCode + ")."));
                }
                return true;
            }
        });
    }

    /** show: opens the request screen for the content. */
    public void a(c content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_GAME_REQUEST);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_RECIPIENTS, new ArrayList<>(content.d()));
        activity.startActivityForResult(intent, d());
    }
}
