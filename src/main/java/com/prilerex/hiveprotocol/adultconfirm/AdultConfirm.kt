package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class AdultConfirm : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The params go as a JSON body. The call is named by its api param.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    /**
     * isSuccess stays the transport result; the check's answer is read by each call's response.
     */
    open class AdultConfirmResponse(coreResponse: Response) : ProtocolResponse(coreResponse)
}
