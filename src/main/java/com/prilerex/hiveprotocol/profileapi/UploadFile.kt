/*
 * Sends a profile file upload through the profile API, with the params sent as a JSON body;
 * UploadFileResponse adds nothing, so success means result_code 0.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UploadFile : ProfileApi() {

    lateinit var response: UploadFileResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.uploadFile
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before this line has run throws.
        response = UploadFileResponse(coreResponse)
    }

    class UploadFileResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)
}
