/*
 * Answers a request for the current user's profile with a JSON object of error code, message and
 * `subPath`. It is extended by `getJSONFromProfileHive` with profiles of the "user" kind.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import java.util.ArrayList
import org.json.JSONObject

internal class UserMeAsyncResultListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var jsonMsg = JSONObject()
        try {
            jsonMsg.put("error_code", result.errorCode)
            jsonMsg.put("error_msg", result.errorMessage)
            jsonMsg.put("type", subPath)
            // If the helper returns null, the reply keeps only the status fields.
            jsonMsg = SocialHiveImpl.getJSONFromProfileHive("user", jsonMsg, profileList) ?: jsonMsg
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // Any exception overwrites the status keys with 1201 and "json parse error", while the
            // original `result` still goes out.
            jsonMsg.put("error_code", 1201)
            jsonMsg.put("error_msg", "json parse error")
            jsonMsg.put("type", subPath)
        }

        listener.onComplete(result, jsonMsg)
    }
}
