/*
 * Sends a profile upload through the profile API: the URL is set before ProfileApi adds the JSON
 * body, and the reply is judged only by its result_code.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Upload : ProfileApi() {

    lateinit var response: UploadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.upload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadResponse(coreResponse)
    }

    class UploadResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)
}
