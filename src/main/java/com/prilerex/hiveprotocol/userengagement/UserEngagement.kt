package com.prilerex.hiveprotocol.userengagement

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class UserEngagement : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The params go as a JSON body.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class UserEngagementResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * The server's result code; stays -1 when the transport failed or code could not be read.
         */
        var code: Int = -1
        var msg: String = ""

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        code = getInt("code")
                        msg = optString("msg")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    code = -1
                    msg = "[Exception] $e"
                }
            }
        }

        /**
         * 100 is the server's success code for a consumed coupon.
         */
        override fun isSuccess(): Boolean {
            return code == 100
        }
    }
}
