/*
 * Points the AuthV4 JSON request at the deviceGetSeq URL and keeps a DeviceGetSeqResponse. Its seq
 * stays "" when absent, so an empty seq means the reply named no device, whatever isSuccess says.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceGetSeq : AuthV4() {

    lateinit var response: DeviceGetSeqResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceGetSeq
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetSeqResponse(coreResponse)
    }

    class DeviceGetSeqResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The sequence number of the device named by device_key; "" when absent.
         */
        val seq: String = contentJSONObject.optString("seq")
    }
}
