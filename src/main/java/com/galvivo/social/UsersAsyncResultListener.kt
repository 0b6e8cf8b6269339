/*
 * Builds the reply for a multi-user profile query. The error code, message and `subPath` go into a
 * JSON object, which `getJSONFromProfileHive` extends with profiles of the "user" kind.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import java.util.ArrayList
import org.json.JSONObject

internal class UsersAsyncResultListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var jsonMsg = JSONObject()
        try {
            jsonMsg.put("error_code", result.errorCode)
            jsonMsg.put("error_msg", result.errorMessage)
            jsonMsg.put("type", subPath)
            // If the helper yields null, the object with only the three status fields is used.
            jsonMsg = SocialHiveImpl.getJSONFromProfileHive("user", jsonMsg, profileList) ?: jsonMsg
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // An exception replaces the status keys with 1201 and "json parse error", while the
            // listener still receives the original `result`.
            jsonMsg.put("error_code", 1201)
            jsonMsg.put("error_msg", "json parse error")
            jsonMsg.put("type", subPath)
        }

        listener.onComplete(result, jsonMsg)
    }
}
