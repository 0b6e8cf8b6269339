/*
 * Builds a provision AddSetInfo call by setting its URL before the Provision base builds the
 * request, and wraps the reply without extra fields.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AddSetInfo : Provision() {

    lateinit var response: AddSetInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addSetInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // response is unset until this line runs.
        response = AddSetInfoResponse(coreResponse)
    }

    class AddSetInfoResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
