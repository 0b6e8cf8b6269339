package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class ProfileApi : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The params go as a JSON body. The caller sets the Authorization header.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class ProfileApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or result_code could not be read, so isSuccess then
         * returns false.
         */
        var resultCode: Int = -1
        var resultMsg: String = ""

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        resultCode = getInt("result_code")
                        resultMsg = optString("result_message")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        override fun isSuccess(): Boolean {
            return resultCode == 0
        }
    }
}
