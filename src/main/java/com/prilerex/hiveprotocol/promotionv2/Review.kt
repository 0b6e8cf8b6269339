/*
 * Fetches the review prompt settings: toCoreRequest sets the review URL and PromotionV2 adds the
 * JSON body, and ReviewResponse copies the market, state, dialog labels and keys, plus an optional
 * custom review block, out of the content.
 */
package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class Review : PromotionV2() {

    lateinit var response: ReviewResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewResponse(coreResponse)
    }

    /**
     * The labels are the review dialog texts; the keys are what reviewClick logs for each button.
     * Missing strings read as "", missing numbers as 0.
     */
    class ReviewResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * Like every field below, this is read whether or not result_code was 0.
         */
        val market: String
        /**
         * 1 means the review prompt may be shown.
         */
        val state: Int
        /**
         * 0 shows the legacy dialog; any other value shows customReview.
         */
        val useCustomReview: Int
        val url: String
        val labelTitle: String
        val labelMsg: String
        val labelOk: String
        val labelNo: String
        val labelNext: String
        val keyOk: String
        val keyNo: String
        val keyNext: String
        /**
         * Null when the content has no "custom_review" object.
         */
        val customReview: CustomReview?

        init {
            // A missing "state" reads 0, so the prompt is not allowed, and a missing
            // "use_custom_review" reads 0, which picks the legacy dialog.
            contentJSONObject.let {
                market = it.optString("market")
                state = it.optInt("state")
                useCustomReview = it.optInt("use_custom_review")
                url = it.optString("url")
                labelTitle = it.optString("label_title")
                labelMsg = it.optString("label_msg")
                labelOk = it.optString("label_ok")
                labelNo = it.optString("label_no")
                labelNext = it.optString("label_next")
                keyOk = it.optString("key_ok")
                keyNo = it.optString("key_no")
                keyNext = it.optString("key_next")
                // optJSONObject gives null both for a missing key and for a value that is not an
                // object, so useCustomReview can be 1 while this is null, for example with
                // {"use_custom_review":1} alone; callers must handle that.
                customReview = it.optJSONObject("custom_review")?.let { jo -> CustomReview(jo) }
            }
        }

        /**
         * Holds the custom review dialog; every string defaults to "" when its key is missing, and
         * image_alignment_right defaults to 0.
         */
        class CustomReview(jsonObject: JSONObject) {
            val title: String = jsonObject.optString("title")
            val msg: String = jsonObject.optString("msg")
            val portImage: String = jsonObject.optString("port_image")
            val landImage: String = jsonObject.optString("land_image")
            /**
             * 1 puts the image on the right.
             */
            val imageAlignmentRight: Int = jsonObject.optInt("image_alignment_right")
            /**
             * The custom button's type, text and URL sit beside the review button's text and URL,
             * each read independently, so one button can be set while the other is empty.
             */
            val customButtonType: String = jsonObject.optString("custom_button_type")
            val customButtonMsg: String = jsonObject.optString("custom_button_msg")
            val customButtonUrl: String = jsonObject.optString("custom_button_url")
            val reviewButtonMsg: String = jsonObject.optString("review_button_msg")
            val reviewButtonUrl: String = jsonObject.optString("review_button_url")
        }
    }
}
