// Stand-in for the Facebook SDK's FacebookActivity (com.facebook:facebook-common), not served by Maven Central.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The screen the SDK's login, share and game request dialogs start for a result. It shows nothing:
 * login signs in the user made from the app id and the package (the same user for the same app)
 * with the permissions asked for, a share is posted, a game request is sent to the recipients it names, and the result
 * goes straight back. Must be declared in the app's manifest.
 */
public class FacebookActivity extends Activity {
    public static final String EXTRA_ACTION = "com.facebook.standin.action";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_GAME_REQUEST = "game_request";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_RECIPIENTS = "recipients";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_AT = "expires_at";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_REQUEST_ID = "request_id";

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (k0.context() == null) {
            k0.a(getApplicationContext(), null);
        }
        Intent request = getIntent();
        String action = request.getStringExtra(EXTRA_ACTION);
        Intent result = new Intent();
        if (ACTION_LOGIN.equals(action)) {
            ArrayList<String> permissions = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
            result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions == null ? new ArrayList<String>() : permissions);
            result.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            result.putExtra(EXTRA_USER_ID, userId());
            result.putExtra(EXTRA_EXPIRES_AT, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        } else if (ACTION_SHARE.equals(action)) {
            u token = u.S();
            String owner = token != null ? token.getUserId() : userId();
            result.putExtra(EXTRA_POST_ID, owner + "_" + System.currentTimeMillis());
        } else if (ACTION_GAME_REQUEST.equals(action)) {
            ArrayList<String> recipients = request.getStringArrayListExtra(EXTRA_RECIPIENTS);
            result.putExtra(EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
            result.putStringArrayListExtra(EXTRA_RECIPIENTS, recipients == null ? new ArrayList<String>() : recipients);
        } else {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /** The id of the app's Facebook user: 16 digits made from the app id and the package. */
    private String userId() {
        String seed = k0.d() + ":" + getPackageName();
        return String.valueOf(1000000000000000L + Math.floorMod((long) seed.hashCode(), 9000000000000000L));
    }
}
