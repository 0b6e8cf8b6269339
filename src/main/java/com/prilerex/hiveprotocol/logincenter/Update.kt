/*
 * Builds the login center update call by setting the update URL on the shared request and then
 * delegating, and wraps the reply in an UpdateResponse.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Update : LoginCenter() {

    lateinit var response: UpdateResponse
        private set

    @Suppress("DEPRECATION")
    override fun toCoreRequest(): Request {
        // Set before super so the base builds the request with this URL.
        coreRequest.url = UrlManager.LoginCenter.update
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateResponse(coreResponse)
    }

    class UpdateResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)
}
