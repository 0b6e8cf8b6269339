/*
 * Completes a request for the user's own profile. On success it looks up the user's uid through
 * HiveGraph.profileGetUserEx, copies the picture, image URL and name onto the profile, and caches
 * it. It then gives the optional listener a one-element list.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import java.util.ArrayList

internal class MyProfileExResultListener(private val listener: SocialHive.ProfileListener?) : (ResultAPI, UserMeEx, SocialHive.ProfileHive?) -> Unit {
    override fun invoke(resultAPI: ResultAPI, userMeEx: UserMeEx, profileHive: SocialHive.ProfileHive?) {
        // A failure is reported as RESPONSE_FAIL, carrying the server's errorMsg from userMeEx.
        if (resultAPI.isFailure) {
            listener?.onProfile(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, userMeEx.response.errorMsg),
                null)
        } else {
            val uidList = ArrayList<String?>()
            // profileHive may be null, in which case the lookup list holds a single null uid.
            uidList.add(profileHive?.uid)

            HiveGraph.profileGetUserEx(uidList) { code, data, userList ->
                if (code != 0) {
                    listener?.onProfile(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, userMeEx.response.errorMsg),
                        null)
                    return@profileGetUserEx
                }
                for (profileGetUser in userList) {
                    if (profileHive?.uid.equals(profileGetUser.userId, false)) {
                        profileHive?.picture = profileGetUser.profileImg
                        profileHive?.profileImageUrl = profileGetUser.profileImg
                        profileHive?.userName = profileGetUser.profileName
                    }
                }
                if (profileHive != null) {
                    // On the JVM, mutableListOf returns a java.util.ArrayList, which the cast in
                    // the listener call depends on.
                    val ret: MutableList<SocialHive.ProfileHive> = mutableListOf(profileHive!!)
                    HiveUserCache.addProfile(profileHive)
                    listener?.onProfile(ResultAPI(), ret as ArrayList<SocialHive.ProfileHive>)
                } else {
                    // A null profile after a successful lookup is reported with the get-my-profile
                    // failure code.
                    val resultAPI = ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, "")
                    listener?.onProfile(resultAPI, null)
                }
            }

        }

    }
}
