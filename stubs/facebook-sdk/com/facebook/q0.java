// Stand-in for the Facebook SDK's GraphResponse (com.facebook:facebook-core, shrunk to com.facebook.q0), not served by Maven Central.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/** One Graph API answer: an object, a list or an error. */
public final class q0 {
    /** Paging direction. */
    public enum b {
        NEXT, PREVIOUS
    }

    private final JSONObject object;
    private final JSONArray array;
    private final j0 error;

    public q0(JSONObject object, JSONArray array, j0 error) {
        this.object = object;
        this.array = array;
        this.error = error;
    }

    /** The error, null on success. */
    public j0 a() {
        return error;
    }

    /** The answer object. */
    public JSONObject b() {
        return object;
    }

    /** The answer list. */
    public JSONArray c() {
        return array;
    }

    /** The answer object (same as b()). */
    public JSONObject d() {
        return object;
    }

    /** The raw answer text. */
    public String e() {
        if (error != null) {
            return error.toString();
        }
        return object != null ? object.toString() : array != null ? array.toString() : "";
    }

    /** The request for the next or previous page; the local graph answers in one page, so null. */
    public n0 a(b direction) {
        return null;
    }

    @Override
    public String toString() {
        return "{Response: " + e() + "}";
    }
}
