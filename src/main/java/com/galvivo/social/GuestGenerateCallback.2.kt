package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestGenerateCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, GuestGenerate, Unit> {

    /**
     * Failure maps to the guest-generate error code; jsonResponseData is forwarded whatever the
     * result.
     */
    override fun invoke(result: ResultAPI, response: GuestGenerate) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestGenerate, "")
        }
        listener.onComplete(r, response.response.jsonResponseData)
    }
}
