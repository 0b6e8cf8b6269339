/*
 * Base for the time-zone calls: the shared JSON body is sent as-is, and ProvisionResponse reads
 * result_code and result_message from a successful reply for subclasses to build on.
 */
package com.prilerex.hiveprotocol.timezone

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class TimeZone : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // Unlike SocialOtherApi, no content type, Accept header or putCI is set here.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var resultCode: Int = -1
        var resultMessge: String = ""

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        // A missing result_code throws into the catch, which keeps resultCode at
                        // -1 so isSuccess is false.
                        resultCode = getInt("result_code")
                        resultMessge = optString("result_message")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }

        override fun isSuccess(): Boolean {
            return resultCode == 0
        }
    }
}
