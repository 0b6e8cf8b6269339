// Stand-in for the Facebook SDK's ShareDialog (com.facebook:facebook-share), not served by Maven Central.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.internal.v;
import com.facebook.share.model.ShareLinkContent;

/** Shares a link through the share screen; this form takes no callback. */
public final class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE);
        activity.startActivityForResult(intent, v.c.Share.c());
    }
}
