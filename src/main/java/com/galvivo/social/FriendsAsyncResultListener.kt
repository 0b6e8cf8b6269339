/*
 * Turns a friend profile lookup into an `AsyncRequestListener` reply. The reply is a JSON object
 * with the result's error code and message, `subPath` as "type", and profiles merged in by
 * `getJSONFromProfileHive` under the "friend" kind.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import java.util.ArrayList
import org.json.JSONObject

internal class FriendsAsyncResultListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var jsonMsg = JSONObject()
        try {
            jsonMsg.put("error_code", result.errorCode)
            jsonMsg.put("error_msg", result.errorMessage)
            jsonMsg.put("type", subPath)
            // A null return keeps the base object with only the three status fields.
            jsonMsg = SocialHiveImpl.getJSONFromProfileHive("friend", jsonMsg, profileList) ?: jsonMsg
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // `put` overwrites existing keys, so any exception leaves 1201 and "json parse error"
            // in the JSON, while the original result is still forwarded.
            jsonMsg.put("error_code", 1201)
            jsonMsg.put("error_msg", "json parse error")
            jsonMsg.put("type", subPath)
        }

        listener.onComplete(result, jsonMsg)
    }
}
