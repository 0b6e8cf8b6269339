package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestKeyCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, GuestKey, Unit> {

    /**
     * Failure maps to the guest-key error code; jsonResponseData is forwarded whatever the result.
     */
    override fun invoke(result: ResultAPI, response: GuestKey) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestKey, "")
        }
        listener.onComplete(r, response.response.jsonResponseData)
    }
}
