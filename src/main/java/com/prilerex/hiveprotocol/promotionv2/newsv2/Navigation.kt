package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.promotionv2.PromotionV2
import org.json.JSONArray
import org.json.JSONObject

class Navigation : PromotionV2() {

    lateinit var response: NavigationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.navigation
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NavigationResponse(coreResponse)
    }

    class NavigationResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * The navigation data; null when the content has no "result" object.
         */
        val resultObject: JSONObject? = contentJSONObject.optJSONObject("result")
        /**
         * The server's error entries; null when the content has no "errors" array.
         */
        val errors: JSONArray? = contentJSONObject.optJSONArray("errors")
    }
}
