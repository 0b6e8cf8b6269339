/*
 * Forwards an image upload response to an AsyncRequestListener: a failure is replaced by
 * SocialHIVENetworkErrorUploadImage with an empty message, and a success passes through.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialotherapi.UploadImage
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UploadImageResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, UploadImage) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, uploadImage: UploadImage) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorUploadImage
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The response content JSON is passed in both cases.
        listener.onComplete(result, uploadImage.response.contentJSONObject)
    }
}
