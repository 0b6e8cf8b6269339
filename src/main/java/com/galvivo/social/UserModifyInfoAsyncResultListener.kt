/*
 * Replies to a profile-modify request with the result's error code and message, `subPath` as
 * "type", and the "comment" echoed from the request data.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import java.util.ArrayList
import org.json.JSONObject

internal class UserModifyInfoAsyncResultListener(private val subPath: String,  private val jsonData : JSONObject, private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        val jsonMsg = JSONObject()
        try {
            jsonMsg.put("error_code", result.errorCode)
            jsonMsg.put("error_msg", result.errorMessage)
            jsonMsg.put("type", subPath)
            // `optString` gives an empty string when the request has no "comment", so the key is
            // present whenever no exception occurs.
            jsonMsg.put("comment", jsonData.optString("comment"))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // The listener still gets the original `result`; only the JSON shows 1201.
            jsonMsg.put("error_code", 1201)
            jsonMsg.put("error_msg", "json parse error")
            jsonMsg.put("type", subPath)
        }
        listener.onComplete(result, jsonMsg)
    }
}
