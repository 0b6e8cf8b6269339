/*
 * Queries the deviceRegistered endpoint through SocialApi. Any params must be on jsonBody before
 * toCoreRequest, which serializes it. Only errorCode and errorMsg are read back, so isSuccess
 * means error_code was 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceRegistered : SocialApi() {

    lateinit var response: DeviceRegisteredResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceRegistered
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceRegisteredResponse(coreResponse)
    }

    class DeviceRegisteredResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
