/*
 * Reports the end of a coupon engagement by building a JSON payload from the scheme and the
 * consume result. It then clears query parameters, closes the engagement as a COUPON event, and
 * handles queued events, in that order.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.putCheck
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONException
import org.json.JSONObject

class CouponListener(private val scheme: String) : UserEngagementCoupon.CouponListener {

    override fun onCouponConsume(resultAPI: ResultAPI, resultCode: UserEngagementCoupon.CouponConsumeResult?, resultMessage: String?) {
        val jsonObject = JSONObject()
        jsonObject.putCheck("scheme", scheme)

        // A null result code leaves only the scheme in the payload, and resultMessage is then
        // dropped even when it is set.
        if (null != resultCode) {
            try {
                jsonObject.put("code", resultCode.value)
                jsonObject.put("message", resultMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(resultAPI, Promotion.EngagementEventType.COUPON, jsonObject)
        PromotionImpl.handleEvents()
    }

}
