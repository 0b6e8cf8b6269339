package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class AcaLoginPlayGamesServiceCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, AcaLoginPlayGamesService, Unit> {

    /**
     * Any failure becomes a fixed network-error code with an empty message; the response body is
     * forwarded either way.
     */
    override fun invoke(result: ResultAPI, response: AcaLoginPlayGamesService) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, "")
        }
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
