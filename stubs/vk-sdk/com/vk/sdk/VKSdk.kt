// Stand-in for the VK SDK VKSdk: the login screen answers with a user made from the request.
package com.vk.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.vk.sdk.api.VKError
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The login screen's intent carries the user it answers with, made from the app id and the app's
 * package (the same user id for the same app), so its result data is that intent. The session is
 * kept for the process and every change is reported to the token trackers.
 */
object VKSdk {
    const val VK_SDK_REQUEST_CODE = 0xf228
    private const val ACTION_LOGIN = "com.vk.sdk.LOGIN"
    private const val EXTRA_USER_ID = "vk.userId"
    private const val EXTRA_TOKEN = "vk.accessToken"
    private const val EXTRA_SCOPES = "vk.scopes"

    enum class LoginState { Unknown, LoggedOut, Pending, LoggedIn }

    internal val trackers = CopyOnWriteArrayList<VKAccessTokenTracker>()
    private var appId = 0

    @Volatile
    internal var current: VKAccessToken? = null
        private set(value) {
            val old = field
            field = value
            trackers.forEach { it.onVKAccessTokenChanged(old, value) }
        }

    @JvmStatic
    fun customInitialize(context: Context, appId: Int, apiVersion: String?) {
        this.appId = appId
    }

    @JvmStatic
    fun isLoggedIn(): Boolean = current != null

    /** Reports whether a session exists. */
    @JvmStatic
    fun wakeUpSession(context: Context, callback: VKCallback<LoginState>) {
        callback.onResult(if (current != null) LoginState.LoggedIn else LoginState.LoggedOut)
    }

    /** Starts the login screen; its result goes to [onActivityResult]. */
    @JvmStatic
    fun login(activity: Activity, vararg scope: String) {
        val userId = (("$appId:${activity.packageName}").hashCode().toLong() and 0x7fffffffL).toString()
        activity.startActivityForResult(
            Intent(ACTION_LOGIN).setPackage(activity.packageName)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""))
                .putExtra(EXTRA_SCOPES, scope),
            VK_SDK_REQUEST_CODE
        )
    }

    @JvmStatic
    fun logout() {
        current = null
    }

    /**
     * Handles the login screen's result: the session starts with the user it carries, and a
     * result without one is a cancel. Other request codes are not VK's.
     */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: VKCallback<VKAccessToken>): Boolean {
        if (requestCode != VK_SDK_REQUEST_CODE) return false
        val userId = data?.getStringExtra(EXTRA_USER_ID)
        val token = data?.getStringExtra(EXTRA_TOKEN)
        if (resultCode != Activity.RESULT_OK || userId == null || token == null) {
            callback.onError(VKError(VKError.VK_CANCELED, "User canceled", null))
        } else {
            val newToken = VKAccessToken(token, userId, data.getStringArrayExtra(EXTRA_SCOPES)?.toList() ?: emptyList())
            current = newToken
            callback.onResult(newToken)
        }
        return true
    }
}
