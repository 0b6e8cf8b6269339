/*
 * Reports the user's own profile when the request succeeded and a profile came back: it caches the
 * profile and sends it as a one-element list. Every other case gets the get-my-profile failure
 * code and a null list.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMe
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class MyProfileResultListener(private val listener: SocialHive.ProfileListener) : (ResultAPI, UserMe, SocialHive.ProfileHive?) -> Unit {
    override fun invoke(resultApi: ResultAPI, userMe: UserMe, profileHive: SocialHive.ProfileHive?) {
        if(resultApi.isSuccess && profileHive != null) {
            // On the JVM, mutableListOf returns a java.util.ArrayList, so the cast below holds.
            val ret: MutableList<SocialHive.ProfileHive> = mutableListOf(profileHive!!)
            HiveUserCache.addProfile(profileHive)
            listener.onProfile(resultApi, ret as ArrayList<SocialHive.ProfileHive>)
        } else {
            val resultAPI = ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, "")
            listener.onProfile(resultAPI, null)
        }
    }
}
