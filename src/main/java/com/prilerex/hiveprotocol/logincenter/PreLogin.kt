/*
 * Builds the login center pre-login call: toCoreRequest sets the pre-login URL before the base
 * builds the request, and toResponse lets the base handle the reply first.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class PreLogin : LoginCenter() {

    lateinit var response: PreLoginResponse
        private set

    @Suppress("DEPRECATION")
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.preLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Assigned only here, so response stays unset until a reply arrives.
        response = PreLoginResponse(coreResponse)
    }

    class PreLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)
}
