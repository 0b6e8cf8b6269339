package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import org.json.JSONArray
import org.json.JSONObject

/**
 * Measures the app's sessions (from start to stop in front) and keeps them under SESSION_DATA
 * until the session log is sent to the server.
 */
object AuthVerifier {
    private const val MAX_SAVED_SESSIONS = 100
    private var sessionStartMillis = 0L

    /**
     * Starts a session. With sendSavedSessions the sessions kept so far are sent, and removed once
     * the server has them.
     */
    @Synchronized
    fun startSession(sendSavedSessions: Boolean) {
        sessionStartMillis = System.currentTimeMillis()
        if (!sendSavedSessions || Property.INSTANCE.getValue(AuthKeys.SESSION_DATA).isNullOrBlank()) return
        val sent = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
        val protocol = AuthNetwork.ActiveUser.sessionLog()
        protocol.request {
            if (response.isSuccess()) {
                synchronized(AuthVerifier) {
                    val rest = unsentSessions(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA), sent)
                    if (rest == null) {
                        Property.INSTANCE.removeValue(AuthKeys.SESSION_DATA)
                    } else {
                        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, rest)
                    }
                    Property.INSTANCE.writeProperties()
                }
            } else {
                LoggerImpl.w(Auth.TAG, "[AuthVerifier] session log not sent")
            }
        }
    }

    /** Returns the kept sessions that were not in the sent log, or null if none are left. */
    private fun unsentSessions(current: String?, sent: String?): String? {
        return try {
            val sentArray = JSONArray(sent ?: "[]")
            val sentItems = (0 until sentArray.length()).map { sentArray.get(it).toString() }.toSet()
            val currentArray = JSONArray(current ?: "[]")
            val rest = JSONArray()
            for (i in 0 until currentArray.length()) {
                if (currentArray.get(i).toString() !in sentItems) rest.put(currentArray.get(i))
            }
            if (rest.length() == 0) null else rest.toString()
        } catch (e: Exception) {
            null
        }
    }

    /** Ends the running session, keeps it for the session log and reports its length. */
    @Synchronized
    fun endSession() {
        if (sessionStartMillis == 0L) return
        val startSec = sessionStartMillis / 1000
        val lengthSec = (System.currentTimeMillis() - sessionStartMillis) / 1000
        sessionStartMillis = 0L

        val sessions = try {
            JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA) ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
        sessions.put(JSONObject().put("start", startSec).put("length", lengthSec))
        while (sessions.length() > MAX_SAVED_SESSIONS) sessions.remove(0)
        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
        Property.INSTANCE.writeProperties()
        AnalyticsImpl.sendSessionTimespan(startSec, lengthSec)
    }
}
