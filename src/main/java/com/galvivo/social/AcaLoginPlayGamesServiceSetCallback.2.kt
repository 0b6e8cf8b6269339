package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesServiceSet
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class AcaLoginPlayGamesServiceSetCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, AcaLoginPlayGamesServiceSet, Unit> {

    /**
     * Any failure is replaced by a fixed error code with an empty message; the response content
     * still goes through.
     */
    override fun invoke(result: ResultAPI, response: AcaLoginPlayGamesServiceSet) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, "")
        }
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
