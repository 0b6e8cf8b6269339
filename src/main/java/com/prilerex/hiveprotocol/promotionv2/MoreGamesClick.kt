/*
 * Logs a more-games dialog button click, sending the params as a JSON body; the response adds no
 * fields, so success means result_code 0.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class MoreGamesClick : PromotionV2() {

    lateinit var response: MoreGamesClickResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before super so PromotionV2 builds the request against this URL.
        coreRequest.url = UrlManager.PromotionV2.moreGamesClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesClickResponse(coreResponse)
    }

    class MoreGamesClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
