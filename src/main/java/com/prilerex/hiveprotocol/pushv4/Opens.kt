/*
 * Reports to the opens endpoint of UrlManager.PushV4 through the shared PushV4 flow. The reply
 * carries only resultCode and resultMessage, so callers judge it by isSuccess, which is true only
 * for result_code 0.
 */
package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Opens : PushV4() {

    lateinit var response: OpensResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.opens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = OpensResponse(coreResponse)
    }

    class OpensResponse(coreResponse: Response) : PushV4Response(coreResponse)
}
