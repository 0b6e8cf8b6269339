/*
 * Points the ActiveUser JSON request at the referrer URL. toResponse keeps a ReferrerResponse
 * whose isSuccess needs errno to read as 0. Reading the lateinit response before toResponse
 * throws.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Referrer : ActiveUser() {

    lateinit var response: ReferrerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.referrer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReferrerResponse(coreResponse)
    }

    class ReferrerResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
