/*
 * Keeps push settings and state in one shared preferences file and turns push data bundles into
 * system notifications. Sender ids and the opened pushes are stored there as JSON array text.
 * saveReceivedPush appends an opened push and, when PushImpl already has a C2S callback, drains
 * the list at once through sendReceivedPushWithCallback. showNotification decides whether to post
 * at all, builds the notification, and points its tap at NotificationMessage under the notice id.
 */
package com.galvivo.push

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared push settings and state: the sender ids, the posting of received pushes as notifications,
 * and the pushes the user opened that are still to be told to the C2S callback.
 */
object PushConfig {
    const val TAG = "PushConfig"

    /** Extra that marks a notification as a local ("local") or remote ("remote") push. */
    const val EXTRA_PUSH_KIND = "pushKind"
    const val PUSH_KIND_LOCAL = "local"
    const val PUSH_KIND_REMOTE = "remote"

    private const val PREFS = "hive_push_config"
    private const val PREF_SENDER_IDS = "sender_ids"
    private const val PREF_RECEIVED = "received_pushes"
    /**
     * The channel is created only when it does not exist yet, so later calls here never change its
     * settings.
     */
    private const val CHANNEL_ID = "hive_push"

    fun loadSenderIDs(context: Context): Array<String>? {
        // Returns null when nothing was saved, when the stored text is not a JSON array, or when
        // the array is empty.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_SENDER_IDS, null) ?: return null
        return try {
            val array = JSONArray(stored)
            Array(array.length()) { array.optString(it) }.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    fun saveSenderIDs(context: Context, senderIDs: Array<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PREF_SENDER_IDS, JSONArray(senderIDs.toList()).toString()).apply()
    }

    /**
     * Keeps the opened push so the C2S callback can be told about it; with a callback already set
     * it is told at once.
     */
    fun saveReceivedPush(context: Context, extras: Bundle) {
        // A bundle without the kind extra is not recorded.
        val kind = extras.getString(EXTRA_PUSH_KIND) ?: return
        // The notice id may arrive as a string or an int. "42" parses to 42, and an int extra is
        // read directly. A non-numeric string such as "abc" falls through to getInt, which gives 0
        // for a key that holds a String.
        val noticeId = extras.getString("noticeID")?.toIntOrNull() ?: extras.getInt("noticeID", 0)
        // Reading, appending and writing happen as one locked step, so two opens at the same
        // moment cannot both read the old list and lose an entry.
        synchronized(this) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val received = try { JSONArray(prefs.getString(PREF_RECEIVED, "[]")) } catch (e: Exception) { JSONArray() }
            received.put(JSONObject().put("kind", kind).put("noticeID", noticeId))
            prefs.edit().putString(PREF_RECEIVED, received.toString()).apply()
        }
        // With no callback set, the push stays stored until sendReceivedPushWithCallback is called
        // with one.
        PushImpl.c2sPushCallback?.let { sendReceivedPushWithCallback(it) }
    }

    /**
     * Hands every kept push to the callback, oldest first, each with the number still to come,
     * and forgets them.
     */
    fun sendReceivedPushWithCallback(pushCallback: PushImpl.PushCallback?) {
        pushCallback ?: return
        val context = com.galvivo.Configuration.context
        // Takes and removes the list under the same lock as saveReceivedPush, so a push saved
        // meanwhile goes into a fresh list and is handed over exactly once.
        val received = synchronized(this) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val list = try { JSONArray(prefs.getString(PREF_RECEIVED, "[]")) } catch (e: Exception) { JSONArray() }
            prefs.edit().remove(PREF_RECEIVED).apply()
            list
        }
        // The callbacks run outside the lock. With three stored pushes, remain is 2, then 1, then
        // 0.
        for (i in 0 until received.length()) {
            val item = received.optJSONObject(i) ?: continue
            val remain = received.length() - i - 1
            if (item.optString("kind") == PUSH_KIND_LOCAL) {
                pushCallback.onReceivedLocalPush(item.optInt("noticeID"), remain)
            } else {
                // Any kind other than "local" goes to onReceivedGCMPush.
                pushCallback.onReceivedGCMPush(item.optInt("noticeID"), remain)
            }
        }
    }

    /**
     * Resets the launcher badge count through the badge broadcast that launchers with count badges
     * listen to.
     */
    fun clearBadge(context: Context) {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", 0)
        intent.putExtra("badge_count_package_name", context.packageName)
        intent.putExtra("badge_count_class_name", launcher.className)
        context.sendBroadcast(intent)
    }

    private fun isAppInForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // True only when this process is in the running list at foreground importance. A missing
        // service or a null list gives false.
        return manager.runningAppProcesses?.any {
            it.pid == Process.myPid() && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true
    }

    /**
     * Posts the push as a notification whose tap opens NotificationMessage. Nothing is posted
     * while push is off, or while the app is in front and the push kind is off while running.
     * Data keys: noticeID, title, msg, bigmsg, ticker, icon, sound, icon_color, buckettype,
     * bucketsize; the rest travels in the tap intent (active, open, ...).
     */
    fun showNotification(context: Context, data: Bundle, kind: String) {
        if (PushImpl.getPush() == PushImpl.UsePushType.USE_FALSE.value) {
            LoggerImpl.i(TAG, "[showNotification] push is off")
            return
        }
        if (isAppInForeground(context)) {
            val key = if (kind == PUSH_KIND_LOCAL) PushKeys.IS_LOCAL_ENABLED_ON_RUNNING else PushKeys.IS_REMOTE_ENABLED_ON_RUNNING
            // A missing value reads as "true", so this kind of push is shown while the app is
            // running until the setting says otherwise.
            if (Property.INSTANCE.getValue(key, "true") != "true") {
                LoggerImpl.i(TAG, "[showNotification] $kind push is off while running")
                return
            }
        }

        val noticeId = data.getString("noticeID")?.toIntOrNull() ?: data.getInt("noticeID", 0)
        val title = data.getString("title").takeUnless { it.isNullOrEmpty() }
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        val msg = data.getString("msg") ?: ""
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                // The channel takes its name from the title of the notification that first creates
                // it.
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT))
            }
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        // Looks up resources by name: first the data's icon name, then
        // ic_c2s_notification_small_icon, then the app icon. getIdentifier returns 0 for a name it
        // cannot find, and that moves the lookup on to the next choice.
        val smallIcon = data.getString("icon")?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }?.takeIf { it != 0 }
            ?: context.resources.getIdentifier("ic_c2s_notification_small_icon", "drawable", context.packageName).takeIf { it != 0 }
            ?: context.applicationInfo.icon
        builder.setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(msg)
            .setTicker(data.getString("ticker") ?: msg)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())

        data.getString("icon_color")?.takeIf { it.isNotBlank() }?.let {
            try { builder.setColor(Color.parseColor(it)) } catch (e: Exception) { }
        }

        // A bucket keeps the earlier messages of the same notice id and shows them as lines.
        val bucketType = data.getString("buckettype")?.toIntOrNull() ?: data.getInt("buckettype", 0)
        if (bucketType > 0) {
            // addMsg raises a bucket size of 0 or less to 1. With size 3 and a fourth message, the
            // three newest lines are shown and the number is 3.
            val bucketSize = data.getString("bucketsize")?.toIntOrNull() ?: data.getInt("bucketsize", 1)
            val msgs = MsgsOfNoticeID.addMsg(context, noticeId, msg, bucketSize)
            val style = Notification.InboxStyle()
            msgs.forEach { style.addLine(it) }
            builder.setStyle(style)
            if (msgs.size > 1) builder.setNumber(msgs.size)
        } else {
            data.getString("bigmsg")?.takeIf { it.isNotEmpty() }?.let {
                builder.setStyle(Notification.BigTextStyle().bigText(it))
            }
        }

        // Sound and vibration are set on the builder only below Android O. From O on, the channel
        // carries them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            var defaults = 0
            if (PushImpl.getVib() == PushImpl.UsePushType.USE_TRUE.value) defaults = defaults or Notification.DEFAULT_VIBRATE
            if (PushImpl.getSound() == PushImpl.UsePushType.USE_TRUE.value) {
                // The sound names a raw resource. A blank or unknown name falls back to the
                // default notification sound.
                val sound = data.getString("sound")?.takeIf { it.isNotBlank() }?.let {
                    context.resources.getIdentifier(it, "raw", context.packageName).takeIf { id -> id != 0 }
                }
                if (sound != null) {
                    @Suppress("DEPRECATION")
                    builder.setSound(Uri.parse("android.resource://${context.packageName}/$sound"))
                } else {
                    @Suppress("DEPRECATION")
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                }
            }
            @Suppress("DEPRECATION")
            builder.setDefaults(defaults)
        }

        val tap = Intent(context, NotificationMessage::class.java).apply {
            putExtras(data)
            putExtra(EXTRA_PUSH_KIND, kind)
            // Set after putExtras, so the kind and the parsed notice id, as a string, replace
            // whatever the data carried under those keys.
            putExtra("noticeID", noticeId.toString())
            if (!data.containsKey("packageName")) putExtra("packageName", context.packageName)
            if (!data.containsKey("className")) {
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.let {
                    putExtra("className", it.className)
                }
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The notice id is the request code, so each notice id has its own pending intent.
        // FLAG_UPDATE_CURRENT gives a repeat of the same id the newest extras.
        builder.setContentIntent(PendingIntent.getActivity(context, noticeId, tap, flags))

        // Posting under the notice id replaces an earlier notification with the same id. This is
        // how a bucket shows its growing list in one place.
        manager.notify(noticeId, builder.build())
    }
}
