/*
 * Sends one coupon code to the server and reports the outcome to an optional listener. consume()
 * hands the code to UserEngagementNetwork.consumeCoupon. Its callback either reports a transport
 * failure or maps the server's numeric code to a CouponConsumeResult through a lookup table. That
 * table is built once in the enum's companion.
 */
package com.galvivo.userengagement

import android.util.SparseArray
import com.prilerex.hiveprotocol.userengagement.ConsumeCoupon
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * If listener is null, the outcome of consume() is dropped silently.
 */
class UserEngagementCoupon(private val couponCode: String, private val listener: CouponListener?) {

    enum class PlatformType(val value: String) {
        NONE(""),
        K("k"),
        H("h")
    }

    enum class CouponConsumeResult(val value: Int) {
        Success(100),
        InvalidParameter(200),
        AccountLimit(202),
        GroupLimit(203),
        MissingAppID(204),
        CouponLength(300),
        NoMatching(301),
        Unregistered(302),
        Using(303),
        Used(304),
        QuantitiesExcess(305),
        Expiration(306),
        AUSystemError(307),
        ExistingUserOnly(308),
        NewbieOnly(309),
        TargetNotFound(310),
        AllPaymentFailed(400),
        SomePaymentFailed(401),
        DBError(500),
        NetworkError(501);

        companion object {
            /**
             * Maps each numeric value to its entry, so a server code is found by int without
             * scanning values().
             */
            private val sparseArray = SparseArray<CouponConsumeResult>()
            init {
                values().forEach { result ->
                    sparseArray.put(result.value, result)
                }
            }

            // unknown codes fall back to NetworkError
            fun getCouponConsumeResult(value: Int): CouponConsumeResult {
                return sparseArray.get(value) ?: NetworkError
            }
        }
    }

    fun consume() {
        UserEngagementNetwork.consumeCoupon(this.couponCode) {
            // On failure the listener gets a null resultCode, and the message is the failure
            // ResultAPI's own string.
            if (it.response.result.isFailure) {
                LoggerImpl.w(Promotion.TAG, "[Coupon::consume] request failed")
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.UserEngagementResponseFail,
                    "request failed : $it"
                ).let { responseFail ->
                    this.listener?.onCouponConsume(responseFail, null, responseFail.toString())
                }
            } else {
                // A default ResultAPI marks transport success. For example, server code 304 maps
                // to Used, while an unlisted code such as 999 maps to NetworkError.
                this.listener?.onCouponConsume(ResultAPI(), CouponConsumeResult.getCouponConsumeResult(it.response.code), it.response.msg)
            }
        }
    }

    interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultCode: CouponConsumeResult?, resultMessage: String?)
    }
}
