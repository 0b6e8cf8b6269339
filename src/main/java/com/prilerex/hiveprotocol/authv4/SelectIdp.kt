/*
 * Sends an AuthV4 provider selection: toCoreRequest sets the selectIdp url and leaves the rest to
 * AuthV4, and toResponse wraps the reply in SelectIdpResponse after the parent handles it.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SelectIdp : AuthV4() {

    lateinit var response: SelectIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.selectIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SelectIdpResponse(coreResponse)
    }

    class SelectIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
