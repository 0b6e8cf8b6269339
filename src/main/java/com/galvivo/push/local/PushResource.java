/*
 * Holds one local push as an immutable record. toJSON and fromJSON convert it to and from a flat
 * JSONObject with one key per field. PushResourceHandler stores that JSON text in shared
 * preferences, rebuilds each entry from it at startup, and copies its keys into intent extras for
 * the alarm.
 */
package com.galvivo.push.local;

import org.json.JSONObject;

/**
 * One registered local push: what the notification shows and when its alarm fires. The fire time
 * is elapsedRealtime (boot-relative base, ms) plus triggerAtTime (delay, ms); currentTime is the
 * wall-clock time of registration, from which a stored alarm is set again.
 */
public class PushResource {
    private final String pushID;
    private final String title;
    private final String msg;
    private final String bigmsg;
    private final String ticker;
    private final String noticeID;
    private final String type;
    private final String icon;
    private final String sound;
    private final String active;
    private final String packageName;
    private final long elapsedRealtime;
    private final long currentTime;
    private final long triggerAtTime;
    private final String broadcastAction;
    /**
     * fromJSON reads a missing buckettype as 0 but a missing bucketsize as 1.
     */
    private final int buckettype;
    private final int bucketsize;
    private final String bigpicture;
    private final String iconColor;

    public PushResource(String pushID, String title, String msg, String bigmsg, String ticker, String noticeID,
                        String type, String icon, String sound, String active, String packageName,
                        long elapsedRealtime, long currentTime, long triggerAtTime, String broadcastAction,
                        int buckettype, int bucketsize, String bigpicture, String iconColor) {
        this.pushID = pushID;
        this.title = title;
        this.msg = msg;
        this.bigmsg = bigmsg;
        this.ticker = ticker;
        this.noticeID = noticeID;
        this.type = type;
        this.icon = icon;
        this.sound = sound;
        this.active = active;
        this.packageName = packageName;
        this.elapsedRealtime = elapsedRealtime;
        this.currentTime = currentTime;
        this.triggerAtTime = triggerAtTime;
        this.broadcastAction = broadcastAction;
        this.buckettype = buckettype;
        this.bucketsize = bucketsize;
        this.bigpicture = bigpicture;
        this.iconColor = iconColor;
    }

    /**
     * Only these four fields have getters; the others leave the object only through toJSON.
     */
    public String getPushID() { return pushID; }
    public String getNoticeID() { return noticeID; }
    public long getCurrentTime() { return currentTime; }
    public long getTriggerAtTime() { return triggerAtTime; }

    /** The keys are the ones the notification and NotificationMessage read. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // org.json's put removes the key when the value is null, so a null string field is left
        // out of the JSON rather than written as null.
        try {
            json.put("pushID", pushID);
            json.put("title", title);
            json.put("msg", msg);
            json.put("bigmsg", bigmsg);
            json.put("ticker", ticker);
            json.put("noticeID", noticeID);
            json.put("type", type);
            json.put("icon", icon);
            json.put("sound", sound);
            json.put("active", active);
            json.put("packageName", packageName);
            json.put("elapsedRealtime", elapsedRealtime);
            json.put("currentTime", currentTime);
            json.put("triggerAtTime", triggerAtTime);
            json.put("broadcastAction", broadcastAction);
            json.put("buckettype", buckettype);
            json.put("bucketsize", bucketsize);
            json.put("bigpicture", bigpicture);
            // The field is stored under "icon_color", not its own name, and fromJSON reads the
            // same key; changing one side alone loses the colour on the next load.
            json.put("icon_color", iconColor);
        } catch (Exception ignored) {
        }
        return json;
    }

    public static PushResource fromJSON(JSONObject json) {
        // optString returns an empty string for a missing key, so a field that was null before
        // storing comes back as "". For example, a push registered with bigpicture null is saved
        // without that key and reloads with bigpicture "". Missing numbers read as 0, except
        // bucketsize.
        return new PushResource(json.optString("pushID"), json.optString("title"), json.optString("msg"),
                json.optString("bigmsg"), json.optString("ticker"), json.optString("noticeID"), json.optString("type"),
                json.optString("icon"), json.optString("sound"), json.optString("active"), json.optString("packageName"),
                json.optLong("elapsedRealtime"), json.optLong("currentTime"), json.optLong("triggerAtTime"),
                json.optString("broadcastAction"), json.optInt("buckettype"), json.optInt("bucketsize", 1),
                json.optString("bigpicture"), json.optString("icon_color"));
    }
}
