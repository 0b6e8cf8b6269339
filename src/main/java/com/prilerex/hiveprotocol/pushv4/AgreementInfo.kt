/*
 * Fetches the stored push agreement flags. toCoreRequest sets the agreementInfo URL before PushV4
 * serializes jsonBody. toResponse builds AgreementInfoResponse, which parses result_code first and
 * then reads the two flags.
 */
package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AgreementInfo : PushV4() {

    lateinit var response: AgreementInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.agreementInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // PushV4.toResponse does nothing, so all parsing happens in the response constructors.
        super.toResponse(coreResponse)
        response = AgreementInfoResponse(coreResponse)
    }

    class AgreementInfoResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        /**
         * The stored agreement flags, "notice" and "night" inside "agreement", as sent by tokens:
         * 1 agreed, 0 not. 0 when absent.
         */
        val agreementNotice: Int = contentJSONObject.optJSONObject("agreement")?.optInt("notice") ?: 0
        val agreementNight: Int = contentJSONObject.optJSONObject("agreement")?.optInt("night") ?: 0
    }
}
