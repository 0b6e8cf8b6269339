/*
 * Aims the AuthV4 JSON request at the deviceModifyUser URL. toResponse stores a
 * DeviceModifyUserResponse with no extra fields, whose success is decided by result_code alone.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceModifyUser : AuthV4() {

    lateinit var response: DeviceModifyUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceModifyUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyUserResponse(coreResponse)
    }

    class DeviceModifyUserResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
