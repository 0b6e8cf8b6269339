/*
 * Forwards a social connect response to an AsyncRequestListener: failures are reported with
 * SocialHIVENetworkErrorGuestLogin and an empty message, and successes pass through.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class SocialConnectResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, SocialConnect) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, socialConnect: SocialConnect) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorGuestLogin
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The content JSON is forwarded whichever result is sent.
        listener.onComplete(result, socialConnect.response.contentJSONObject)
    }
}
