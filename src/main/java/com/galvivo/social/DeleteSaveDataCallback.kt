/*
 * Forwards a save-data delete response to the listener, passing its content JSON whether or not
 * the request succeeded.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataDelete
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class DeleteSaveDataCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, SaveDataDelete, Unit> {

    override fun invoke(result: ResultAPI, response: SaveDataDelete) {
        var r = result
        if (!result.isSuccess) {
            // A failed result is replaced by the delete-specific error code with an empty message.
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataDelete, "")
        }
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
