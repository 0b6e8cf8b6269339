/*
 * Relays a permission-change response as parsed JSON to the social request listener; if parsing
 * fails, an empty object is sent with the same result.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class FacebookSetPermissionListener (private val listener: SocialHive.SocialRequestListener) : SocialV4ProviderAdapter.SocialV4RequestListener {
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
