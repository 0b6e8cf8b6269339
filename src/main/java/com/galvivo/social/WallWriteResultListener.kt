/*
 * Forwards a wall write response to an AsyncRequestListener: a failure is replaced by
 * SocialHIVENetworkErrorWallWrite with an empty message, and a success passes unchanged.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class WallWriteResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, WallWrite) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, wallWrite: WallWrite) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorWallWrite
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The content JSON is delivered in both branches.
        listener.onComplete(result, wallWrite.response.contentJSONObject)
    }
}
