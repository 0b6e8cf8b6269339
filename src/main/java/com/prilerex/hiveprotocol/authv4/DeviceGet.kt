/*
 * Sends the AuthV4 JSON request to the deviceGet URL and parses the reply as a DeviceGetResponse,
 * which carries the device array and a phone code and number. isSuccess follows result_code.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class DeviceGet : AuthV4() {

    lateinit var response: DeviceGetResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceGet
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetResponse(coreResponse)
    }

    class DeviceGetResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The registered devices, one object each; null when absent.
         */
        val device: JSONArray? = contentJSONObject.optJSONArray("device")
        /**
         * optString yields "" when phone_code or phone_number is absent, so these fields are never
         * null even on a failed reply.
         */
        val phoneCode: String = contentJSONObject.optString("phone_code")
        val phoneNumber: String = contentJSONObject.optString("phone_number")
    }
}
