/*
 * Builds the login center logout call: toCoreRequest sets the logout URL and lets the base finish
 * the request, and toResponse wraps the reply.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Logout : LoginCenter() {

    /**
     * Reading this before toResponse has run throws, since it is lateinit.
     */
    lateinit var response: LogoutResponse
        private set

    @Suppress("DEPRECATION")
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.logout
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LogoutResponse(coreResponse)
    }

    class LogoutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)
}
