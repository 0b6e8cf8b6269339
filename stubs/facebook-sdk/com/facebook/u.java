// Stand-in for the Facebook SDK's AccessToken (com.facebook:facebook-core, shrunk to com.facebook.u), not served by Maven Central.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The signed-in user's token. The current one is kept in memory and in the app's
 * SharedPreferences, so it outlives a restart as long as it has not expired.
 */
public final class u {
    private static final String PREFS = "com.facebook.standin";
    private static final String KEY_TOKEN = "access_token";

    private static volatile u current;
    private static volatile boolean loaded;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final long expiresAt;

    public u(String token, String applicationId, String userId, Collection<String> permissions, long expiresAt) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.expiresAt = expiresAt;
    }

    /** The token string. */
    public String D() {
        return token;
    }

    /** The granted permissions. */
    public Set<String> A() {
        return permissions;
    }

    /** Whether the token has expired. */
    public boolean L() {
        return System.currentTimeMillis() >= expiresAt;
    }

    /** Whether access to the user's data has expired; it lapses with the token. */
    public boolean K() {
        return L();
    }

    public String getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** The current token, null when nobody is signed in. */
    public static u S() {
        if (!loaded) {
            W();
        }
        return current;
    }

    /** Reloads the current token from storage. */
    public static void W() {
        Context ctx = k0.context();
        if (ctx == null) {
            return;
        }
        loaded = true;
        String stored = prefs(ctx).getString(KEY_TOKEN, null);
        if (stored == null) {
            current = null;
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Set<String> perms = new HashSet<>();
            JSONArray array = json.optJSONArray("permissions");
            for (int i = 0; array != null && i < array.length(); i++) {
                perms.add(array.optString(i));
            }
            current = new u(json.getString("token"), json.optString("application_id", null),
                    json.getString("user_id"), perms, json.getLong("expires_at"));
        } catch (Exception e) {
            current = null;
        }
    }

    /** Sets (or with null clears) the current token and stores it. */
    public static void a(u token) {
        current = token;
        loaded = true;
        Context ctx = k0.context();
        if (ctx == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (token == null) {
            editor.remove(KEY_TOKEN);
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("token", token.token);
                json.put("application_id", token.applicationId);
                json.put("user_id", token.userId);
                json.put("permissions", new JSONArray(token.permissions));
                json.put("expires_at", token.expiresAt);
                editor.putString(KEY_TOKEN, json.toString());
            } catch (Exception e) {
                editor.remove(KEY_TOKEN);
            }
        }
        editor.apply();
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
