/*
 * Sends a save-data download call: the URL is set first, then the parent encodes the body, and the
 * reply becomes a typed response carrying error code and message.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDownload : SocialOtherApi() {

    /**
     * Lateinit, so reading it before toResponse runs throws.
     */
    lateinit var response: SaveDataDownloadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDownloadResponse(coreResponse)
    }

    class SaveDataDownloadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)

}
