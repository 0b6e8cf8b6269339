package com.galvivo.push

import android.content.Context
import org.json.JSONArray

/**
 * The messages shown so far under each notice id, kept in shared preferences so a bucket
 * notification can list them until the user opens the app.
 */
object MsgsOfNoticeID {
    private const val PREFS = "hive_push_msgs_of_notice_id"

    /**
     * Adds msg to the notice id's list, keeps only the newest bucketSize messages (at least one),
     * and returns the list newest first.
     */
    @Synchronized
    fun addMsg(context: Context, noticeId: Int, msg: String, bucketSize: Int): List<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = try { JSONArray(prefs.getString(noticeId.toString(), "[]")) } catch (e: Exception) { JSONArray() }
        val msgs = mutableListOf(msg)
        for (i in 0 until stored.length()) msgs.add(stored.optString(i))
        val kept = msgs.take(bucketSize.coerceAtLeast(1))
        prefs.edit().putString(noticeId.toString(), JSONArray(kept).toString()).apply()
        return kept
    }

    @Synchronized
    fun clearAllMsgs(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
