package com.prilerex.hiveprotocol.iapv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class IapV2 : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The body is the raw JSON text of the params as the caller set them.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class IapV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * The server's "result"; stays -1 when the transport failed or it could not be read, so
         * isSuccess then returns false.
         */
        var iapV2Result: Int = -1
        var iapV2ResultMsg: String = ""

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        iapV2Result = getInt("result")
                        iapV2ResultMsg = optString("result_msg")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    iapV2Result = -1
                    iapV2ResultMsg = "[Exception] $e"
                }
            }
        }

        override fun isSuccess(): Boolean {
            return iapV2Result == 0
        }
    }
}
