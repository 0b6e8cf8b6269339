/*
 * Turns a Facebook connect response string into a JSON object tagged with service, request type
 * and an error code, then hands it to the social request listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class FacebookConnectListener(private val apiName: String, private val listener: SocialHive.SocialRequestListener) : SocialV4ProviderAdapter.SocialV4RequestListener {

    override fun onComplete(result: ResultAPI, responseData: String) {

        var json = JSONObject()

        try {
            // If parsing throws, the empty object is forwarded without any of the added keys.
            json = JSONObject(responseData)
            json.put("service", "facebook")
            json.put("type", apiName)

            if( result.errorCode == ResultAPI.SUCCESS) {
                json.put("error_code", 0)
            } else {
                json.put("error_code", 2101)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, json)
    }
}
