/*
 * Fetches the more-games exit dialog: toCoreRequest sets the URL and PromotionV2 adds the JSON
 * body, and MoreGamesResponse copies the dialog URL, labels and keys out of the content after the
 * base has set resultCode.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class MoreGames : PromotionV2() {

    lateinit var response: MoreGamesResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGames
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesResponse(coreResponse)
    }

    /**
     * The labels are the exit dialog texts; the keys are what moreGamesClick logs for each button.
     * A missing key reads as "".
     */
    class MoreGamesResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * These vals are each assigned exactly once in the init block below.
         */
        val url: String
        val labelMsg: String
        val labelMore: String
        val labelCancel: String
        val labelClose: String
        val keyMore: String
        val keyCancel: String
        val keyClose: String

        init {
            // All eight strings are read even when result_code was not 0, so a failed call can
            // leave every one of them "", and callers should check isSuccess first.
            contentJSONObject.let {
                url = it.optString("url")
                labelMsg = it.optString("label_msg")
                labelMore = it.optString("label_more")
                labelCancel = it.optString("label_cancel")
                labelClose = it.optString("label_close")
                keyMore = it.optString("key_more")
                keyCancel = it.optString("key_cancel")
                keyClose = it.optString("key_close")
            }
        }
    }
}
