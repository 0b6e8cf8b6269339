/*
 * Maps a Banner network callback to one PromotionBannerInfoListener call, posted on the main
 * looper in every case. A failed request yields a network error. A good response yields
 * ResultAPI() with the banner list. A failed response yields a server-response error. Both failure
 * cases pass null in place of the list. The callback log line is written after the post is queued,
 * so this code does not order the log against the listener call.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Handler for [PromotionImpl.getBannerInfoString].
 * Parameter for network callback, [Banner] & ArrayList<[Promotion.PromotionBanner]>.
 */
internal class BannerInfoStringHandler(
    private val apiName: String,
    private val listener: Promotion.PromotionBannerInfoListener?
) : Function2<Banner, ArrayList<Promotion.PromotionBanner>, Unit> {

    override fun invoke(
        promotionBanner: Banner,
        bannerArrayList: ArrayList<Promotion.PromotionBanner>
    ) {
        val retVal: ResultAPI
        // The request result is tested before the response, so the final else is only reached when
        // the request succeeded but the response reports failure.
        if (promotionBanner.response.result.isFailure) {
            retVal =
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
            LoggerImpl.w(
                Promotion.TAG,
                "[Promotion::banner] request failed : ${promotionBanner.response.result}"
            )
            val handler = Handler(Looper.getMainLooper())
            handler.post { listener?.onReceiveInfo(retVal, null) }
        } else if (!promotionBanner.response.isFailure()) {
            retVal = ResultAPI()
            LoggerImpl.i(Promotion.TAG, "[Promotion::banner] success")
            val handler = Handler(Looper.getMainLooper())
            handler.post { listener?.onReceiveInfo(retVal, bannerArrayList) }
        } else {
            retVal =
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.PromotionServerResponseError
                )
            LoggerImpl.w(
                Promotion.TAG,
                "[Promotion::banner] response failed : ${promotionBanner.response}"
            )
            val handler = Handler(Looper.getMainLooper())
            handler.post { listener?.onReceiveInfo(retVal, null) }
        }
        // retVal is a val assigned in every branch, so this one log line covers all three
        // outcomes.
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
    }
}
