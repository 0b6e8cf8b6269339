/*
 * Sends a save-data delete call: the URL is set before the parent encodes the body, and the reply
 * is wrapped as a typed response.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SaveDataDelete : SocialOtherApi() {

    /**
     * Lateinit, so reading it before toResponse runs throws.
     */
    lateinit var response: SaveDataDeleteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataDelete
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDeleteResponse(coreResponse)
    }

    class SaveDataDeleteResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)

}
