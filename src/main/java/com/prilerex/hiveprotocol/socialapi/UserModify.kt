/*
 * Sends jsonBody to the userModify endpoint through SocialApi, as plain text after putCI() or
 * RSA-encrypted when requestType is 1. UserModifyResponse reports success only when error_code is
 * 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserModify : SocialApi() {

    lateinit var response: UserModifyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userModify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserModifyResponse(coreResponse)
    }

    class UserModifyResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
