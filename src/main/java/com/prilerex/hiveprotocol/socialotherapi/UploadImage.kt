/*
 * Sends an image upload call: the URL is set before the parent encodes the body, and the reply is
 * wrapped as a typed response.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UploadImage : SocialOtherApi() {
    lateinit var response: UploadImagedResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.uploadImage
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Replaced on every toResponse call and lateinit until the first one.
        response = UploadImagedResponse(coreResponse)
    }

    class UploadImagedResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)
}
