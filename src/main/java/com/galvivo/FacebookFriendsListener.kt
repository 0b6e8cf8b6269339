/*
 * Converts a Facebook profile-list callback into a friends-list JSON result for the social request
 * listener: on success it collects each profile's uid into a friends array, and on failure it
 * records an error code and message.
 */
package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONArray
import org.json.JSONObject

class FacebookFriendsListener (private val apiName: String, private val listener: SocialHive.SocialRequestListener) :
    SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("service", "facebook")
            jsonObject.put("type", apiName)

            if (result.code == ResultAPI.Code.Success) {
                jsonObject.put("error_code", 0)

                // A null or empty list on success leaves the friends key absent rather than empty.
                if(profileList != null && profileList.isNotEmpty()) {
                    val jArray = JSONArray()
                    for (i in profileList.indices) {
                        jArray.put(profileList[i].uid)
                    }
                    jsonObject.put("friends", jArray)
                }
            } else {
                // Cancellation maps to 2004 and leaves friends absent; any other failure maps to
                // 2003 and sets friends to JSON null.
                if(result.errorCode == ResultAPI.CANCELED) {
                    jsonObject.put("error_code", 2004)
                    jsonObject.put("error_msg", result.errorMessage)
                } else {
                    jsonObject.put("error_code", 2003)
                    jsonObject.put("error_msg", result.errorMessage)
                    jsonObject.put("friends", JSONObject.NULL)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listener.onComplete(result, jsonObject)
    }
}
