/*
 * Points the AuthV4 JSON request at the deviceAdd URL and keeps a DeviceAddResponse. Its seq is
 * the new device's number as text, and it stays "" when the reply lacks it. isSuccess follows
 * result_code.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceAdd : AuthV4() {

    lateinit var response: DeviceAddResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceAdd
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceAddResponse(coreResponse)
    }

    class DeviceAddResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The sequence number given to the added device; "" when absent.
         */
        val seq: String = contentJSONObject.optString("seq")
    }
}
