/*
 * Builds a Google connect result as JSON tagged with service, request type and error code, and
 * forwards it to the social request listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class GoogleConnectListener(private val apiName: String, private val listener: SocialHive.SocialRequestListener): SocialV4ProviderAdapter.SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {

        var json = JSONObject()

        try {
            // An empty response skips parsing, so the tags are still added to a new object; a
            // malformed one aborts before tagging.
            if (responseData.isNotEmpty()) {
                json = JSONObject(responseData)
            }

            json.put("service", "googleplus")
            json.put("type", apiName)

            if(result.errorCode == ResultAPI.SUCCESS) {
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
