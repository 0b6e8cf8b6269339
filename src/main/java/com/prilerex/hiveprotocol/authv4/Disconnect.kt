/*
 * Asks the AuthV4 server to disconnect: toCoreRequest sets the disconnect url before AuthV4 builds
 * the rest of the request, and toResponse wraps the reply in DisconnectResponse once the parent
 * has seen it.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Disconnect : AuthV4() {

    lateinit var response: DisconnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.disconnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DisconnectResponse(coreResponse)
    }

    class DisconnectResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
