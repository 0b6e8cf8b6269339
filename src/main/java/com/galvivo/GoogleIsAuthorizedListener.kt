/*
 * Forwards the Google authorization check response as parsed JSON to the social request listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class GoogleIsAuthorizedListener (private val listener: SocialHive.SocialRequestListener) : SocialV4ProviderAdapter.SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {
        var json = JSONObject()
        try {
            // Empty or unparsable data leaves the empty object, so the listener always gets a
            // non-null JSON value.
            if (responseData.isNotEmpty()) {
                json = JSONObject(responseData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(result, json)
    }

}
