/*
 * Builds a provision add-download call: toCoreRequest sets the URL and leaves the rest of the
 * request to the Provision base, and toResponse wraps the reply.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AddDownload : Provision() {

    lateinit var response: AddDownloadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before this line runs throws.
        response = AddDownloadResponse(coreResponse)
    }

    class AddDownloadResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
