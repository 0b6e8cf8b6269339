/*
 * Registers the QQ provider and answers logout and token-request schemes with JSON results. The
 * singleton adds itself to the shared providerMap under its provider type when it is first
 * initialized. Connection state and the disconnect and connect calls are delegated to
 * SocialQQImpl. Each scheme handler builds a JSONObject tagged with service and type and hands it
 * to the SocialSchemeListener.
 */
package com.galvivo.social.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialQQImpl
import org.json.JSONObject

object SocialV4ProviderQQ : SocialV4ProviderAdapter(SocialV4.ProviderType.QQ) {

    /**
     * Kotlin runs this block on first access to the object, so it appears in providerMap only
     * after something has referenced it once.
     */
    init {
        SocialV4ProviderAdapter.providerMap.put(providerType, this)
    }

    override val serviceName: String
        get() = "qq"

    override fun isConnected(): Boolean {
        return SocialQQImpl.isConnected()
    }

    /**
     * The disconnect outcome is only logged and never reaches a caller.
     */
    override fun disconnect() {
        SocialQQImpl.disconnect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                LoggerImpl.i("disconnect result:$result")
            }
        })
    }

    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        var result = JSONObject()
        try {
            result.put("service", serviceName)
            result.put("type", "social/logout")
            result.put("error_code", HUB_E_SUCCESS)
            // The result is 1 when a disconnect was started and 0 when nothing was connected, and
            // error_code is success in both cases; the 1 is set without waiting for the disconnect
            // callback.
            if (isConnected()) {
                disconnect()
                result.put("result", 1)
            } else {
                result.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")
        }
        // Reached even if a put threw, so the listener may get a partly filled object.
        listener.onResult(result)
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        // The listener is answered only from inside the connect callback, once connect completes.
        SocialQQImpl.connect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                val json = JSONObject()
                try {
                    json.put("service", serviceName)
                    json.put("type", "social/request_user_token")
                    if (result.isSuccess) {
                        // A success with null data still reports success but carries no token or
                        // openId fields.
                        responseJsonData?.let {
                            json.put("token", it.optString("token"))
                            json.put("openId", it.optString("openId"))
                        }
                        json.put("error_code", SocialDialog.HUB_E_SUCCESS)
                    } else {
                        json.put("error_code", HUB_E_INVALID)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("handleSocialRequestUserTokenScheme e:${e.message}")
                }
                listener.onResult(json)
            }
        })
    }
}
