package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Init : PromotionV2() {

    lateinit var response: InitResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

    class InitResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * The web view entries; null when the content has no "webview" array. Read whatever
         * result_code said.
         */
        val webViewInfoJsonArray: JSONArray? = contentJSONObject.optJSONArray("webview")
        /**
         * Image URLs to cache ahead; null when the content has no "image_list" array.
         */
        val imageList: JSONArray? = contentJSONObject.optJSONArray("image_list")
        val count: Int = contentJSONObject.optInt("count")
        val useCutout: Boolean = contentJSONObject.optBoolean("use_cutout", true)
    }
}
