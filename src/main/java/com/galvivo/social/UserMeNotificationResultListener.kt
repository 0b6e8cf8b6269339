/*
 * Forwards the user's own notification response to an AsyncRequestListener: a failure becomes
 * SocialHIVENetworkErrorUserMeNotification with an empty message, and a success is kept.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UserMeNotificationResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, UserMeNotification) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, userMeNotification: UserMeNotification) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorUserMeNotification
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The content JSON is forwarded whichever result was chosen.
        listener.onComplete(result, userMeNotification.response.contentJSONObject)
    }
}
