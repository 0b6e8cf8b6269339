/*
 * Sends the AuthV4 JSON request to the deviceDelete URL. toResponse stores a DeviceDeleteResponse
 * with no extra fields, so the outcome is read from resultCode and resultMsg.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceDelete : AuthV4() {

    lateinit var response: DeviceDeleteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceDelete
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteResponse(coreResponse)
    }

    class DeviceDeleteResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
