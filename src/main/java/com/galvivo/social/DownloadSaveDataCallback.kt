/*
 * Forwards a save-data download response and its content JSON to the listener on success and
 * failure alike.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.SaveDataDownload
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class DownloadSaveDataCallback(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, SaveDataDownload, Unit> {

    override fun invoke(result: ResultAPI, response: SaveDataDownload) {
        var r = result
        if (!result.isSuccess) {
            // Any failure is reported under the download error code with an empty message, and the
            // original result is dropped.
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataDownload, "")
        }
        listener.onComplete(r, response.response.contentJSONObject)
    }
}
