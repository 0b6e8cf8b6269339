package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class PushV4 : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The params are sent as they were set; no common identifiers are added here.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class PushV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or result_code could not be read, so isSuccess then
         * returns false. Callers tell the two apart through result.
         */
        var resultCode: Int = -1
        var resultMessage: String = ""

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        resultCode = getInt("result_code")
                        resultMessage = optString("result_message")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }

        override fun isSuccess(): Boolean {
            return resultCode == 0
        }
    }
}
