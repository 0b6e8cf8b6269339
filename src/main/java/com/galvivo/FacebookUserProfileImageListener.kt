/*
 * Flattens a profile image response by lifting data.url to a top-level url key before forwarding
 * it to the social request listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class FacebookUserProfileImageListener(private val listener: SocialHive.SocialRequestListener) : SocialV4ProviderAdapter.SocialV4RequestListener {

    override fun onComplete(result: ResultAPI, responseData: String) {

        var json = JSONObject()

        try {
            json = JSONObject(responseData)

            // If data is missing, this call throws, so the parsed object goes out unchanged.
            json.put("url", json.optJSONObject("data").optString("url"))
            json.remove("data")

        } catch (e: Exception) {
            e.printStackTrace()
        }

        listener.onComplete(result, json)
    }

}
