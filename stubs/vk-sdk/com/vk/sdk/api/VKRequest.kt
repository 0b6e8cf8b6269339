// Stand-in for the VK SDK VKRequest: methods are answered for the current session's user.
package com.vk.sdk.api

import android.os.Handler
import android.os.Looper
import com.vk.sdk.VKAccessToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * users.get answers with the session's user; friends.get with an empty friend list, since the
 * user made by the login has no friends. Without a session the request fails with an API error.
 * Listeners run on the main thread.
 */
class VKRequest internal constructor(val methodName: String, val parameters: VKParameters) {

    enum class VKProgressType { Download, Upload }

    open class VKRequestListener {
        open fun onComplete(response: VKResponse) {}

        open fun attemptFailed(request: VKRequest, attemptNumber: Int, totalAttempts: Int) {}

        open fun onError(error: VKError) {}

        open fun onProgress(progressType: VKProgressType, bytesLoaded: Long, bytesTotal: Long) {}
    }

    fun executeWithListener(listener: VKRequestListener) {
        val token = VKAccessToken.currentToken()
        Handler(Looper.getMainLooper()).post {
            val userId = token?.userId
            if (userId == null) {
                listener.onError(VKError(VKError.VK_API_ERROR, "User authorization failed", "no session"))
                return@post
            }
            val json = when (methodName) {
                "users.get" -> JSONObject().put("response", JSONArray().put(JSONObject()
                    .put("id", userId.toLong())
                    .put("first_name", "VK")
                    .put("last_name", userId)
                    .put("nickname", "vk$userId")
                    .put("photo_100", "vk-photo://$userId/100")))
                "friends.get" -> JSONObject().put("response", JSONObject().put("count", 0).put("items", JSONArray()))
                else -> {
                    listener.onError(VKError(VKError.VK_API_ERROR, "Unknown method passed", methodName))
                    return@post
                }
            }
            listener.onComplete(VKResponse(this, json))
        }
    }
}
