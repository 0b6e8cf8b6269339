/*
 * Maps a Facebook profile callback to a JSON result for the social request listener, reporting
 * only the first profile's uid, email, username and image URL.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONException
import org.json.JSONObject

class FacebookUserProfileListener(private val apiName: String, private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
    override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("service", "facebook")
            jsonObject.put("type", apiName)

            // error_msg is written in both branches; on success it carries whatever message the
            // result holds.
            if(resultAPI.isSuccess) {
                jsonObject.put("error_code", 0)
                jsonObject.put("error_msg", resultAPI.errorMessage)

                // On success with a null or empty list, only service, type, error_code and
                // error_msg are sent.
                if (profileList != null && profileList.isNotEmpty()) {
                    jsonObject.put("uid", profileList[0].uid)
                    jsonObject.put("email", profileList[0].email)
                    jsonObject.put("username", profileList[0].username)
                    jsonObject.put("profileImageUrl", profileList[0].profileImageUrl)
                }
            } else {
                jsonObject.put("error_code", 2003)
                jsonObject.put("error_msg", resultAPI.errorMessage)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        listener.onComplete(resultAPI, jsonObject)
    }
}
