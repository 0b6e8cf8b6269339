/*
 * Builds and sends the coupon-consumption request.
 */
package com.galvivo.userengagement

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.userengagement.ConsumeCoupon
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.standalone.HiveLifecycle

internal object UserEngagementNetwork {

    /**
     * Each parameter is set in turn. If one throws, the remaining ones are skipped and the request
     * is still sent.
     */
    fun consumeCoupon(couponCode: String, callback: (ConsumeCoupon) -> Unit) {
        Protocol<ConsumeCoupon>().also { consumeCoupon ->
            @Suppress("TooGenericExceptionCaught")
            try {
                // A missing or non-numeric vid becomes 0.
                val hiveId = HiveLifecycle.account.vid?.toLongOrNull() ?: 0L
                consumeCoupon.setParam(HiveKeys.KEY_language, Platform.language)
                consumeCoupon.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                consumeCoupon.setParam(HiveKeys.KEY_server_id, Configuration.serverId)
                consumeCoupon.setParam(HiveKeys.KEY_coupon, couponCode)
                consumeCoupon.setParam(HiveKeys.KEY_user, hiveId)
                consumeCoupon.setParam(HiveKeys.KEY_additionalinfo, PromotionImpl.additionalInfo)
            } catch (e: Exception) {
                Logger.w("Failed consumeCoupon()\nmessage: ${e.message}")
            }
            // The request's completion block runs with the ConsumeCoupon as receiver, and that
            // object is passed to callback so the caller can read response.result, code and msg.
            consumeCoupon.request { callback(this) }
        }
    }
}
