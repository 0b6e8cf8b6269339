/*
 * Performs a guest login through the login center: toCoreRequest sets the guestLogin url and
 * LoginCenter sends the params as JSON; toResponse wraps the reply, successful only when errno is
 * 0.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GuestLogin : LoginCenter() {

    lateinit var response: GuestLoginResponse
        private set

    @Suppress("DEPRECATION")
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.guestLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)
}
