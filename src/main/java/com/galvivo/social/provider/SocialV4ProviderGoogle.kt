/*
 * Adapts a Google social SDK singleton to the SocialV4 provider interface and registers itself
 * under the GOOGLE provider type when the object is first accessed. Most members delegate to
 * SocialGoogleImpl and then translate its callbacks: profile lists are copied field by field into
 * SocialV4GoogleProfile, and null or empty response strings become "". The handle…Scheme methods
 * build JSON replies with service, type and result fields, and always hand them to the listener,
 * even when building the JSON throws partway.
 */
package com.galvivo.social.provider

import com.galvivo.Configuration
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.SocialGoogle
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialGoogleImpl
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

internal object SocialV4ProviderGoogle : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE) {

    init {
        // Registration runs only when the object is first referenced, so the adapter is in
        // providerMap only after some code touches SocialV4ProviderGoogle.
        providerMap[providerType] = this
    }

    /**
     * This value is written into the "service" field of every scheme reply below.
     */
    override val serviceName: String
        get() = "googleplus"

    override val playerName: String
        get() = SocialGoogleImpl.getInstance().getPlayerName()

    override fun isConnected(): Boolean {
        return SocialGoogleImpl.getInstance().isConnected()
    }

    override fun isGooglePlayServicesAvailable(): Boolean {
        return Android.isGooglePlayServicesAvailable(Configuration.context, false)
    }

    override fun isGamesV2(): Boolean {
        return ConfigurationImpl.canAccessGoogleGamesV2()
    }

    /**
     * Reports the Play Games player id that the Google sign-in cached, as
     * {"google_player_id": ..., "auth_code": ...}.
     */
    override fun requestPlayerId(listener: SocialV4ProviderAdapter.SocialV4RequestListener) {
        // The listener receives the JSON string whatever resultAPI reports, so a failed result
        // still comes with both fields filled from the callback arguments.
        AuthV4ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
            override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) {
                val json = JSONObject()
                json.put("google_player_id", googlePlayerId)
                json.put("auth_code", authCode)
                listener.onComplete(resultAPI, json.toString())
            }
        })
    }

    /**
     * Returns whatever int getMyProfile returns. The callback passes the result through unchanged
     * and never gives the listener null: a null profile list becomes an empty list.
     */
    override fun getMyGoogleProfile(listener: SocialV4ProviderAdapter.SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getMyProfile(object : SocialGoogleImpl.SocialProfileGoogleListener {
            override fun onProfile(result: ResultAPI, profile: ArrayList<SocialGoogle.ProfileGoogle>?) {
                val listV4 = ArrayList<SocialV4GoogleProfile>()
                if (profile != null) {
                    for (p: SocialGoogle.ProfileGoogle in profile) {
                        val v4: SocialV4GoogleProfile = SocialV4GoogleProfile()
                        v4.userId = p.userId
                        v4.email = p.email
                        v4.displayName = p.displayName
                        v4.profileImageUrl = p.profileImageUrl
                        listV4.add(v4)
                    }
                }
                listener.onProfile(result, listV4)
            }
        })
    }

    /**
     * Uses the same field-by-field mapping as getMyGoogleProfile, so a new SocialV4GoogleProfile
     * field has to be copied in both places.
     */
    override fun getGoogleFriends(listener: SocialV4ProviderAdapter.SocialV4GoogleProfileListener): Int {
        return SocialGoogleImpl.getInstance().getFriends(object : SocialGoogleImpl.SocialProfileGoogleListener {

            override fun onProfile(result: ResultAPI, list: java.util.ArrayList<SocialGoogle.ProfileGoogle>?) {
                val listV4 = ArrayList<SocialV4GoogleProfile>()
                if (list != null) {
                    for (p: SocialGoogle.ProfileGoogle in list) {
                        val v4: SocialV4GoogleProfile = SocialV4GoogleProfile()
                        v4.userId = p.userId
                        v4.email = p.email
                        v4.displayName = p.displayName
                        v4.profileImageUrl = p.profileImageUrl
                        listV4.add(v4)
                    }
                }
                listener.onProfile(result, listV4)
            }
        })
    }

    override fun requestSocialConnect(listener: SocialV4ProviderAdapter.SocialV4RequestListener): Int {
        return SocialGoogleImpl.getInstance().requestSocialConnect(object : SocialGoogle.SocialRequestListener {

            override fun onComplete(
                result: ResultAPI, responseData: String?
            ) {
                // Null and empty responses both become "", so listeners never see null.
                if (responseData == null || responseData.isEmpty()) {
                    listener.onComplete(result, "")
                } else {
                    listener.onComplete(result, responseData)
                }
            }
        })
    }

    override fun isAuthorized(listener: SocialV4ProviderAdapter.SocialV4RequestListener): Int {
        return SocialGoogleImpl.getInstance().isAuthorized(object : SocialGoogle.SocialRequestListener {

            override fun onComplete(
                result: ResultAPI, responseData: String?
            ) {
                // Same normalisation as requestSocialConnect: null or empty becomes "".
                if (responseData == null || responseData.isEmpty()) {
                    listener.onComplete(result, "")
                } else {
                    listener.onComplete(result, responseData)
                }
            }
        })
    }

    override fun disconnect() {
        SocialGoogleImpl.getInstance().disconnect()
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialV4ProviderAdapter.SocialSchemeListener) {
        // The int returned by getMyProfile is discarded here, because the reply goes only through
        // the SocialSchemeListener.
        SocialGoogleImpl.getInstance().getMyProfile(object : SocialGoogleImpl.SocialProfileGoogleListener {

            override fun onProfile(result: ResultAPI, list: ArrayList<SocialGoogle.ProfileGoogle>?) {
                val json: JSONObject = JSONObject()
                try {
                    json.put("service", serviceName)
                    json.put("type", "social/request_user_profile")
                    // NOTSUP is the default and changes to SUCCESS only for a successful result
                    // with exactly one profile. For example, a success with two profiles gives
                    // error_code NOTSUP and no uid, email, username or picture fields. A failed
                    // result also gives NOTSUP.
                    var errorCode: Int = HUB_E_SOCIAL_NOTSUP
                    if (result.isSuccess) {
                        if (list != null && list!!.isNotEmpty()) {
                            if (list!!.size == 1) {
                                val item: SocialGoogle.ProfileGoogle = list!!.get(0)
                                json.put("uid", item.userId)
                                json.put("email", item.email)
                                json.put("username", item.displayName)
                                json.put("picture", item.profileImageUrl)
                                errorCode = HUB_E_SUCCESS
                            }
                        }
                    }
                    // error_code is written after the profile fields, so if an earlier put throws,
                    // the reply has no error_code at all.
                    json.put("error_code", errorCode)
                } catch (e: Exception) {
                    LoggerImpl.w("handleSocialRequestUserProfileScheme e:" + e.message)
                }
                // This call is outside the try, so the listener always gets the object, even one
                // that is only partly filled.
                listener.onResult(json)
            }
        })
    }

    /**
     * No lookup takes place: the reply always has an empty friends array and no error_code field.
     */
    override fun handleSocialRequestFriendsScheme(listener: SocialV4ProviderAdapter.SocialSchemeListener) {
        var json: JSONObject = JSONObject()
        try {
            json.put("service", serviceName)
            json.put("type", "social/request_friends")
            var array: JSONArray = org.json.JSONArray();
            json.put("friends", array)
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialRequestFriendsScheme e:" + e.message)
        }
        listener.onResult(json)
    }

    override fun handleSocialLogoutScheme(listener: SocialV4ProviderAdapter.SocialSchemeListener) {
        var json: JSONObject = JSONObject()
        try {
            json.put("service", serviceName)
            json.put("type", "social/logout")
            // error_code is SUCCESS in both branches, and "result" tells them apart: 1 means a
            // connection existed and disconnect() was called, 0 means nothing was connected.
            json.put("error_code", HUB_E_SUCCESS)
            if (isConnected()) {
                disconnect()
                json.put("result", 1)
            } else {
                json.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:" + e.message)
        }
        listener.onResult(json)
    }

    override fun handleSocialIsAuthorizedScheme(listener: SocialV4ProviderAdapter.SocialSchemeListener) {
        var json: JSONObject = JSONObject()
        try {
            json.put("service", serviceName)
            json.put("type", "social/is_authorized")
            json.put("error_code", HUB_E_SUCCESS)
            // The answer comes from the synchronous isConnected() check, not from the asynchronous
            // isAuthorized request.
            if (isConnected()) {
                json.put("is_authorized", 1)
            } else {
                json.put("is_authorized", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialIsAuthorizedScheme e:" + e.message)
        }
        listener.onResult(json)
    }
}
