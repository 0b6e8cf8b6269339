/*
 * Adapts a guest save-data status response for an AsyncRequestListener: a failure is replaced by
 * SocialHIVENetworkErrorGuestStatusSaveData with an empty message, and a success passes through.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestStatusSaveDataResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, GuestStatusSaveData) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, guestStatusSaveData: GuestStatusSaveData) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The content JSON is forwarded even when the result was replaced.
        listener.onComplete(result, guestStatusSaveData.response.contentJSONObject)
    }
}
