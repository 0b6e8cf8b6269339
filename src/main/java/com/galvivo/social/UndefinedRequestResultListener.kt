/*
 * Forwards the response of an UndefinedRequest to an AsyncRequestListener: a failure becomes
 * SocialHIVENetworkErrorGuestLogin with an empty message, and a success is passed unchanged.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UndefinedRequestResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, UndefinedRequest) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, undefinedRequest: UndefinedRequest) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorGuestLogin
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The content JSON is delivered in both branches.
        listener.onComplete(result, undefinedRequest.response.contentJSONObject)
    }
}
