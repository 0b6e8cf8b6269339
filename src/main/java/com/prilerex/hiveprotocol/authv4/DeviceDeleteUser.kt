/*
 * Aims the AuthV4 JSON request at the deviceDeleteUser URL. After toResponse, response holds a
 * DeviceDeleteUserResponse that adds no fields; its outcome comes from result_code and
 * result_message.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceDeleteUser : AuthV4() {

    lateinit var response: DeviceDeleteUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceDeleteUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteUserResponse(coreResponse)
    }

    class DeviceDeleteUserResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
