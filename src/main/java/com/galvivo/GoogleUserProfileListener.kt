/*
 * Converts a Google profile callback into a JSON result for the social request listener, with
 * service, request type, an error code and the first profile's fields.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

class GoogleUserProfileListener (private val apiName: String, private val listener: SocialHive.SocialRequestListener) :
        SocialV4ProviderAdapter.SocialV4GoogleProfileListener{
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4GoogleProfile>?) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("service", "googleplus")
            jsonObject.put("type", apiName)

            // Success gives 0 and any other code gives 2003; the profile fields below are still
            // copied on failure if a list is supplied.
            if(result.errorCode == ResultAPI.SUCCESS) {
                jsonObject.put("error_code", 0)
            } else {
                jsonObject.put("error_code", 2003)
            }

            // A null or empty list leaves uid, email, screen_name and picture absent.
            if (profileList != null) {
                // only the first profile is reported
                for (profile in profileList) {
                    jsonObject.put("uid", profile.userId)
                    jsonObject.put("email", profile.email)
                    jsonObject.put("screen_name", profile.displayName)
                    jsonObject.put("picture", profile.profileImageUrl)
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(result, jsonObject)
    }
}
