/*
 * Turns a user profile result into a ProfileListener call and does not cache the profile. A
 * failure gives RESPONSE_FAIL with the server's error message. Success passes the incoming result
 * with a one-element list.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import java.util.ArrayList

internal class UserProfileResultListener(private val listener: SocialHive.ProfileListener) : (ResultAPI, UserEx, SocialHive.ProfileHive?) -> Unit {
    override fun invoke(resultAPI: ResultAPI, userEx: UserEx, profileHive: SocialHive.ProfileHive?) {
        if(resultAPI.isFailure) {
            listener.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, userEx.response.errorMsg), null)
        } else {
            var ret: ArrayList<SocialHive.ProfileHive>? = null
            // A successful result with no profile is still passed on as success, with a null list.
            if(profileHive != null) {
                ret = arrayListOf(profileHive!!)
            }
            listener.onProfile(resultAPI, ret)
        }
    }
}
