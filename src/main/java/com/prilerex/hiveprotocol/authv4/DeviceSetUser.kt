/*
 * Sends the AuthV4 JSON request to the deviceSetUser URL and wraps the reply as a
 * DeviceSetUserResponse that adds no fields. Reading the lateinit response before toResponse
 * throws.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceSetUser : AuthV4() {

    lateinit var response: DeviceSetUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceSetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceSetUserResponse(coreResponse)
    }

    class DeviceSetUserResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
