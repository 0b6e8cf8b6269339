/*
 * Sends the AuthV4 JSON request to the deviceModify URL. The stored DeviceModifyResponse adds no
 * fields, so the outcome is read from resultCode and resultMsg.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceModify : AuthV4() {

    lateinit var response: DeviceModifyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceModify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyResponse(coreResponse)
    }

    class DeviceModifyResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
