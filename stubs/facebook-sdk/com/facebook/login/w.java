// Stand-in for the Facebook SDK's LoginManager (com.facebook:facebook-login, shrunk to com.facebook.login.w), not served by Maven Central.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.c0;
import com.facebook.e0;
import com.facebook.g0;
import com.facebook.internal.v;
import com.facebook.k0;
import com.facebook.u;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Starts the login screen for a result and, when it comes back through the callback manager,
 * makes the signed-in user's token the current one.
 */
public final class w {
    private static final w instance = new w();

    private w() {
    }

    public static w d() {
        return instance;
    }

    /** registerCallback: the login result arriving at callbackManager goes to callback. */
    public void a(c0 callbackManager, final e0<y> callback) {
        if (!(callbackManager instanceof v)) {
            throw new g0("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((v) callbackManager).a(v.c.Login.c(), new v.a() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(FacebookActivity.EXTRA_TOKEN) != null) {
                    ArrayList<String> permissions = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
                    u token = new u(data.getStringExtra(FacebookActivity.EXTRA_TOKEN), k0.d(),
                            data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                            permissions == null ? new ArrayList<String>() : permissions,
                            data.getLongExtra(FacebookActivity.EXTRA_EXPIRES_AT, 0L));
                    u.a(token);
                    callback.onSuccess(new y(token, token.A()));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new g0("Login failed (result " + resultCode + ")."));
                }
                return true;
            }
        });
    }

    /** logInWithReadPermissions: opens the login screen asking for the given permissions. */
    public void a(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_LOGIN);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS,
                permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions));
        activity.startActivityForResult(intent, v.c.Login.c());
    }

    /** logOut: forgets the current token. */
    public void a() {
        u.a(null);
    }
}
