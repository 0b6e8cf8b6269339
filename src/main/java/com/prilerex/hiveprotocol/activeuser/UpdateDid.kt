/*
 * Aims the ActiveUser JSON request at the updateDid URL and wraps the reply as an
 * UpdateDidResponse. Its isSuccess is errno == 0, and the lateinit response is set only by
 * toResponse.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UpdateDid : ActiveUser() {

    lateinit var response: UpdateDidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.updateDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateDidResponse(coreResponse)
    }

    class UpdateDidResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
