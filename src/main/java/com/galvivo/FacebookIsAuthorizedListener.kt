/*
 * Parses the provider's response string into a JSON object and forwards it unchanged, with the
 * original result, to the social request listener.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class FacebookIsAuthorizedListener (private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialV4RequestListener {
    override fun onComplete(resultAPI: ResultAPI, responseData: String) {
        var jsonObject = JSONObject()

        try {
            // Unparsable data yields an empty object.
            jsonObject = JSONObject(responseData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(resultAPI, jsonObject)
    }
}
