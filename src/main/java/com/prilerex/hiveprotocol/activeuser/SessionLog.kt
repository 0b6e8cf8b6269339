/*
 * Sends the ActiveUser JSON body to the sessionLog URL. toResponse then stores a
 * SessionLogResponse that succeeds only when errno is 0. If errno is missing or unreadable it
 * stays -1, which counts as failure.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SessionLog : ActiveUser() {

    lateinit var response: SessionLogResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.sessionLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SessionLogResponse(coreResponse)
    }

    class SessionLogResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
