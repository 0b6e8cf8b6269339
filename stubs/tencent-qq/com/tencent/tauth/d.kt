// Stand-in for the QQ open SDK entry point Tencent (shrunk name com.tencent.tauth.d).
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * QQ login of this stand-in: it signs in a user made from the request, that is from the app id
 * and the app's package; the openid is the same for the same app. The listener is answered on the
 * main thread. The session lasts until logout.
 */
class d private constructor(private val appId: String, private val packageName: String) {
    private var token: b? = null

    /** Logs in for the scope and answers the listener with the session. */
    fun a(activity: Activity?, scope: String, listener: c): Int {
        val openId = MessageDigest.getInstance("SHA-1").digest("$appId:$packageName".toByteArray())
            .joinToString("") { "%02X".format(it) }.take(32)
        val session = b(appId, openId, UUID.randomUUID().toString().replace("-", "").uppercase())
        token = session
        val response = JSONObject()
            .put("ret", 0)
            .put("openid", session.openId)
            .put("access_token", session.accessToken)
            .put("expires_in", 7776000)
            .put("scope", scope)
        Handler(Looper.getMainLooper()).post { listener.onComplete(response) }
        return 0
    }

    /** Logs out. */
    fun a(context: Context) {
        token = null
    }

    /** The session's token; without a session it names only the app. */
    fun b(): b = token ?: b(appId, null, null)

    companion object {
        @JvmStatic
        fun a(appId: String, context: Context): d = d(appId, context.packageName)

        /**
         * Hands an activity result of the QQ login screen to the listener. This stand-in logs in
         * without that screen, so there is never such a result.
         */
        @JvmStatic
        fun a(requestCode: Int, resultCode: Int, data: Intent?, listener: c?): Boolean = false
    }
}
