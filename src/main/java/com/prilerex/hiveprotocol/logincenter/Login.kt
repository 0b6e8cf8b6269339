/*
 * Logs in through the login center: toCoreRequest sets the login url and LoginCenter sends the
 * params as JSON; toResponse wraps the reply, successful only when errno is 0.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Login : LoginCenter() {

    lateinit var response: LoginResponse
        private set

    @Suppress("DEPRECATION")
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.login
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)
}
