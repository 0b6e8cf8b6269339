/*
 * Builds the JSON result for a Facebook post callback, which carries only a ResultAPI, and
 * forwards both to the social request listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class FacebookShareAppActivityListener(private val apiName: String, private val listener: SocialHive.SocialRequestListener) : SocialV4ProviderAdapter.PostFacebookListener {

    override fun onPostFacebook(result: ResultAPI) {

        val jsonObject = JSONObject()

        try {
            jsonObject.put("service", "facebook")
            jsonObject.put("type", apiName)

            // Success sets only error_code 0; cancellation uses 2004 and adds a fixed message and
            // result false; other failures use 2003 with the provider's message.
            if(result.errorCode == ResultAPI.SUCCESS) {
                jsonObject.put("error_code", 0)
            } else {
                if(result.errorCode == ResultAPI.CANCELED) {
                    jsonObject.put("error_code", 2004)
                    jsonObject.put("error_msg", "user cancelled")
                    jsonObject.put("result", false)
                } else {
                    jsonObject.put("error_code", 2003)
                    jsonObject.put("error_msg", result.errorMessage)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, jsonObject)
    }
}
