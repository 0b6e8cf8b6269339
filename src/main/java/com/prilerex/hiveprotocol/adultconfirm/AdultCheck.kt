/*
 * Sends the adult-confirm JSON request to the adultCheck URL and keeps the reply as an
 * AdultCheckResponse. Its isSuccess reports only the transport, so a caller also reads
 * adultConfirmResult. isNull is tested before optString because optString turns a JSON null into
 * the text "null" and a missing key into "". With isNull, both cases become Kotlin null instead.
 */
package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class AdultCheck : AdultConfirm() {

    lateinit var response: AdultCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }

    class AdultCheckResponse(coreResponse: Response) : AdultConfirmResponse(coreResponse) {
        /**
         * The check's answer ("Y" page needed, "N" skip) and its message; null when absent.
         */
        val adultConfirmResult: String? =
            if (contentJSONObject.isNull("result")) null else contentJSONObject.optString("result")
        val adultConfirmResultMsg: String? =
            if (contentJSONObject.isNull("result_msg")) null else contentJSONObject.optString("result_msg")
    }
}
