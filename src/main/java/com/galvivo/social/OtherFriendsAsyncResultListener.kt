/*
 * Builds the reply for another user's friend list. The status fields and `subPath` are combined
 * with profiles merged by `getJSONFromProfileHive` as the "friend" kind, then sent to the outer
 * listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import java.util.ArrayList
import org.json.JSONObject

internal class OtherFriendsAsyncResultListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var jsonMsg = JSONObject()
        try {
            jsonMsg.put("error_code", result.errorCode)
            jsonMsg.put("error_msg", result.errorMessage)
            jsonMsg.put("type", subPath)
            // A null helper result falls back to the object holding only status and type.
            jsonMsg = SocialHiveImpl.getJSONFromProfileHive("friend", jsonMsg, profileList) ?: jsonMsg
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // Replaced keys carry 1201 and "json parse error" after any exception, yet `result` is
            // forwarded as received.
            jsonMsg.put("error_code", 1201)
            jsonMsg.put("error_msg", "json parse error")
            jsonMsg.put("type", subPath)
        }

        listener.onComplete(result, jsonMsg)
    }
}
