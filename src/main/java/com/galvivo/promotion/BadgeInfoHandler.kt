/*
 * Turns a promotion Init callback and its web view list into badges for the
 * PromotionBadgeInfoListener. A request failure or a response failure reports an error with null
 * badges and returns early. On success, each entry that has a badge and a known view type is
 * checked against its active time window and against PromotionBadgeManager's last-requested time.
 * Qualifying badges are collected and delivered through the main looper, while the failure
 * callbacks run on the invoking thread. responseCode is not read.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Handler for [PromotionImpl.getBadgeInfo].
 * Parameter for network callback, [Init] & ArrayList<[PromotionNetwork.WebViewInfo]>.
 */
internal class BadgeInfoHandler(
    private val apiName: String,
    private val listener: Promotion.PromotionBadgeInfoListener?
) : Function3<Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, Unit> {

    override fun invoke(
        promotionInit: Init,
        responseCode: Int,
        webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        val promotionBadgeList = ArrayList<Promotion.PromotionBadge>()

        // The request-result check runs first, so a request failure is reported as a network error
        // even if the response would also count as failed.
        if (promotionInit.response.result.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::getBadgeInfo] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, promotionInit.response.result.toString())
            listener?.onReceiveInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                null
            )
            return
        }

        if (promotionInit.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::getBadgeInfo] response failed")
            val retVal = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.PromotionServerResponseError,
                promotionInit.response.toString()
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
            listener?.onReceiveInfo(retVal, null)
            return
        }

        LoggerImpl.i(Promotion.TAG, "[Promotion::getBadgeInfo] success")

        try {
            for (webViewInfo in webViewInfoList) {
                // Entries without a badge are skipped silently rather than reported.
                val badge = webViewInfo.badge ?: continue
                var promotionBadgeTarget = Promotion.PromotionBadgeTarget.CUSTOMVIEW

                // Every branch either sets the target or continues, so the initial CUSTOMVIEW is
                // always overwritten before it is used.
                when (webViewInfo.typeWebView) {
                    "custom_view" -> {
                        promotionBadgeTarget = Promotion.PromotionBadgeTarget.CUSTOMVIEW
                    }
                    "notice" -> {
                        promotionBadgeTarget = Promotion.PromotionBadgeTarget.NOTICE
                    }
                    "news" -> {
                        promotionBadgeTarget = Promotion.PromotionBadgeTarget.NEWS
                    }
                    "custom_board" -> {
                        promotionBadgeTarget = Promotion.PromotionBadgeTarget.CUSTOMBOARD
                    }
                    else -> continue
                }

                val key = webViewInfo.contentKey
                // Seconds since the epoch; the window test below compares this directly with
                // startDate and startDate plus expire.
                val now = System.currentTimeMillis() / 1000
                val start = badge.startDate
                // Example: startDate 1000 and expire 600 give end 1600, so now 1200 is inside the
                // window, while now 1600 is already outside it.
                val end = start + badge.expire
                val showed = PromotionBadgeManager.getTimeContentsRequested(
                    promotionBadgeTarget,
                    key
                )
                LoggerImpl.d(Promotion.TAG, "[Promotion::getBadgeInfo] onHttpRequest() : ")
                LoggerImpl.d(Promotion.TAG, " :: now....is = $now")
                LoggerImpl.d(Promotion.TAG, " :: startDate = $start")
                LoggerImpl.d(Promotion.TAG, " :: expire at = $end , (${badge.expire})")
                LoggerImpl.d(Promotion.TAG, " :: showed at = $showed")

                // Badge is active from its start date until start + expire, and only if not shown since it started
                if (start <= now && now < end && showed < start) {
                    promotionBadgeList.add(
                        Promotion.PromotionBadge(
                            promotionBadgeTarget,
                            key,
                            badge.typeBadge
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // An exception ends the loop, but badges gathered before it are still delivered along
            // with the result below.
            e.printStackTrace()
        }

        val retVal = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
        val handler = Handler(Looper.getMainLooper())
        // The listener runs later from the main looper's queue, not inside this call.
        handler.post { listener?.onReceiveInfo(retVal, promotionBadgeList) }
    }
}
