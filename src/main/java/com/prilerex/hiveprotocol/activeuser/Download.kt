/*
 * Points the ActiveUser JSON request at the download URL. toResponse runs the base hook, then
 * keeps a DownloadResponse that counts as successful only when errno is 0. The lateinit response
 * throws if read earlier.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Download : ActiveUser() {

    lateinit var response: DownloadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.download
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DownloadResponse(coreResponse)
    }

    class DownloadResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
