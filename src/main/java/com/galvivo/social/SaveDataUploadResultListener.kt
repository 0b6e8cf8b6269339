/*
 * Forwards a save-data upload response to an AsyncRequestListener: an unsuccessful result becomes
 * SocialHIVENetworkErrorSaveDataUpload with an empty message, and a successful one is passed as
 * is.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataUpload
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class SaveDataUploadResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, SaveDataUpload) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, saveDataUpload: SaveDataUpload) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorSaveDataUpload
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The content JSON goes out in both branches.
        listener.onComplete(result, saveDataUpload.response.contentJSONObject)
    }
}
