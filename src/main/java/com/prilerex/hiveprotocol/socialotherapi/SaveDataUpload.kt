/*
 * Sends a save-data upload call by setting its URL, letting the parent encode the body, and
 * wrapping the reply as a typed response.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataUpload : SocialOtherApi() {

    lateinit var response: SaveDataUploadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataUpload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The parent's toResponse does nothing, so all parsing happens in the response
        // constructor.
        super.toResponse(coreResponse)
        response = SaveDataUploadResponse(coreResponse)
    }

    class SaveDataUploadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)
}
