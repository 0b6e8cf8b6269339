/*
 * Wraps an invitation response for the outer listener. The wrapper holds the error code, the
 * message and `subPath` as "type", plus the response's "messages" array when a response exists.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class InvitationsAsyncResultListener(private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("error_code", result.errorCode)
            jsonObject.put("error_msg", result.errorMessage)
            jsonObject.put("type", subPath)
            if(responseJsonData != null) {
                // `getJSONArray` throws when "messages" is missing or not an array; the catch then
                // sets `error_code` 1201 while `result` stays as received.
                jsonObject.put("messages", responseJsonData?.getJSONArray("messages"))
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            jsonObject.put("error_code", 1201)
            jsonObject.put("error_msg", "json parse error")
            jsonObject.put("type", subPath)
        }
        listener.onComplete(result, jsonObject)
    }
}
