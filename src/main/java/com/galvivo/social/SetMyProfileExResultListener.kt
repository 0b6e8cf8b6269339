/*
 * Reports a profile update to a ProfileListener, always with null profile data. Success is sent as
 * a new ResultAPI built from SUCCESS and Code.Success with an empty message.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserModify
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class SetMyProfileExResultListener(
    private val listener: SocialHive.ProfileListener) : (ResultAPI, UserModify) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, userModify: UserModify) {
        val result: ResultAPI
        if (resultApi.isSuccess) {
            listener.onProfile(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, ""), null)
        } else {
            val socialCode = ResultAPI.Code.SocialHIVEResponseFailSetMyProfile
            // On failure the original message is kept while the code becomes
            // SocialHIVEResponseFailSetMyProfile.
            result = ResultAPI(socialCode, resultApi.message)
            listener.onProfile(result, null)
        }
    }
}
