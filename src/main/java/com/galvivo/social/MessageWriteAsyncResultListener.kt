/*
 * Converts a send-message reply into an `AsyncRequestListener` payload. It holds the result's
 * error code and message, `subPath` as "type", and up to four fields copied from the response.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class MessageWriteAsyncResultListener (private val subPath: String, private val listener: SocialHive.AsyncRequestListener) : SocialHive.SendMessageListenerEx {
    override fun onSendMessage(result: ResultAPI, responseJson: JSONObject?) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("error_code", result.errorCode)
            jsonObject.put("error_msg", result.errorMessage)
            jsonObject.put("type", subPath)


            // Each field is copied only if the response has it, so absent keys stay absent. `uid`
            // and `fbid` are read as text and `push_result` and `invite_result` as booleans, where
            // a value that is neither a boolean nor "true"/"false" text becomes false.
            if(responseJson != null) {
                if(responseJson.has("uid"))
                    jsonObject.put("uid", responseJson.optString("uid"))
                if(responseJson.has("fbid"))
                    jsonObject.put("fbid", responseJson.optString("fbid"))
                if(responseJson.has("push_result"))
                    jsonObject.put("push_result", responseJson.optBoolean("push_result"))
                if(responseJson.has("invite_result"))
                    jsonObject.put("invite_result", responseJson.optBoolean("invite_result"))
            }
        } catch (e: java.lang.Exception) {
            // The catch overwrites only the three status keys, so fields already copied above
            // remain in the payload.
            e.printStackTrace()
            jsonObject.put("error_code", 1201)
            jsonObject.put("error_msg", "json parse error")
            jsonObject.put("type", subPath)
        }
        listener.onComplete(result, jsonObject)
    }
}
