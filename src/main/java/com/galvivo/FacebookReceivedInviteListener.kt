/*
 * Passes the received-invite response to the social request listener as parsed JSON, falling back
 * to an empty object when the string is not valid JSON.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class FacebookReceivedInviteListener (private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialV4RequestListener {
    override fun onComplete(result: ResultAPI, responseData: String) {
        var json = JSONObject()
        try {
            json = JSONObject(responseData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(result, json)
    }
}
