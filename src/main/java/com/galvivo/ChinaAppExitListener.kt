/*
 * Forwards the provider's JSON result to the social request listener, paired with a freshly
 * constructed ResultAPI.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class ChinaAppExitListener(private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialSchemeListener {
    override fun onResult(jsonObject: JSONObject) {
        listener.onComplete(ResultAPI(), jsonObject)
    }
}
