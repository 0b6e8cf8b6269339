// Stand-in for the Facebook SDK's GraphRequest (com.facebook:facebook-core, shrunk to com.facebook.n0), not served by Maven Central.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Graph API request answered by a local graph that knows the signed-in user: "me" (id and
 * the requested fields it has), the user's picture, the friends a test gave it, and empty lists for
 * invitable friends and app requests. Other paths, and any request without a valid token, get an error.
 */
public class n0 {
    private static final Map<String, List<String>> FRIENDS = new ConcurrentHashMap<>(); // user id -> friends' ids

    /** The Facebook friends of a user, by their user ids. */
    public static void setFriends(String userId, String... friendIds) {
        FRIENDS.put(userId, Arrays.asList(friendIds));
    }

    /** Callback of a single-object request. */
    public interface b {
        void onCompleted(q0 response);
    }

    /** Callback of a list request. */
    public interface d {
        void onCompleted(JSONArray objects, q0 response);
    }

    private final u token;
    private final String graphPath;
    private Bundle parameters;
    private final b callback;
    private d listCallback;

    public n0(u token, String graphPath, Bundle parameters, r0 method, b callback) {
        this.token = token;
        this.graphPath = graphPath == null ? "" : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    /** The request for the user's friends. */
    public static n0 a(u token, d callback) {
        n0 request = new n0(token, "me/friends", null, r0.GET, null);
        request.listCallback = callback;
        return request;
    }

    public void a(Bundle newParameters) {
        parameters = newParameters == null ? new Bundle() : newParameters;
    }

    /** Runs the request on the calling thread and delivers the answer there. */
    public q0 a() {
        q0 response = answer();
        deliver(response);
        return response;
    }

    /** Runs the request on the SDK's executor and delivers the answer on the main thread. */
    public void b() {
        k0.executor().execute(new Runnable() {
            @Override
            public void run() {
                final q0 response = answer();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(response);
                    }
                });
            }
        });
    }

    private void deliver(q0 response) {
        if (listCallback != null) {
            listCallback.onCompleted(response.c() != null ? response.c() : new JSONArray(), response);
        } else if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private q0 answer() {
        if (token == null || token.L()) {
            return new q0(null, null, new j0(190, "An active access token must be used to query the graph."));
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        String userId = token.getUserId();
        try {
            if (path.equals("me") || path.equals(userId)) {
                JSONObject me = new JSONObject();
                me.put("id", userId);
                return new q0(me, null, null);
            }
            if (path.equals("me/friends")) {
                JSONArray friends = new JSONArray();
                for (String friend : FRIENDS.getOrDefault(userId, Collections.<String>emptyList())) {
                    friends.put(new JSONObject().put("id", friend));
                }
                return new q0(null, friends, null);
            }
            if (path.equals("me/invitable_friends") || path.equals("me/apprequests")) {
                return new q0(new JSONObject().put("data", new JSONArray()), null, null);
            }
            if (path.equals("me/ids_for_business")) {
                JSONObject entry = new JSONObject().put("id", userId);
                if (token.getApplicationId() != null) {
                    entry.put("app", new JSONObject().put("id", token.getApplicationId()));
                }
                return new q0(new JSONObject().put("data", new JSONArray().put(entry)), null, null);
            }
            if (path.equals("me/picture") || path.equals(userId + "/picture")) {
                JSONObject data = new JSONObject().put("is_silhouette", true).put("url", "");
                return new q0(new JSONObject().put("data", data), null, null);
            }
        } catch (Exception e) {
            return new q0(null, null, new j0(1, e.toString()));
        }
        return new q0(null, null, new j0(100, "Unsupported get request: " + graphPath));
    }
}
