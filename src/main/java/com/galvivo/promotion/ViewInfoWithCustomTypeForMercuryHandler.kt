/*
 * Serves the Mercury variant of view info. It applies the same request and response failure checks
 * as the other Init handlers, then delegates building the JSON result to
 * PromotionImpl.combineViewInfoForMercury. The mercuryViewID fixed at construction is passed along
 * with the callback's Init, responseCode and web view list. Errors reach the
 * PromotionViewInfoWithJSONListener with null on the invoking thread, and success is posted on the
 * main looper.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Handler for [PromotionImpl.getViewInfoWithCustomTypeForMercury].
 * Parameter for network callback, [Init] & ArrayList<[PromotionNetwork.WebViewInfo]>.
 */
internal class ViewInfoWithCustomTypeForMercuryHandler(
    private val apiName: String,
    private val listener: Promotion.PromotionViewInfoWithJSONListener?,
    private val mercuryViewID: Int
) : Function3<Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, Unit> {

    override fun invoke(
        promotionInit: Init,
        responseCode: Int,
        webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        if (promotionInit.response.result.isFailure) {
            LoggerImpl.w(
                Promotion.TAG,
                "[Promotion::getViewInfoWithCustomTypeForMercuryModule] request failed"
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, promotionInit.response.result.toString())
            listener?.onReceiveInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                null
            )
            // Returning here keeps the combine call below from running on a failed request.
            return
        }

        if (promotionInit.response.isFailure()) {
            LoggerImpl.w(
                Promotion.TAG,
                "[Promotion::getViewInfoWithCustomTypeForMercuryModule] response failed"
            )
            val retVal =
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.PromotionServerResponseError,
                )
            LoggerImpl.apiCallbackLog(
                Promotion.TAG,
                apiName,
                retVal.toString()
            )
            listener?.onReceiveInfo(retVal, null)
            // Likewise stops the combine call and the success callback after a failed response.
            return
        }

        LoggerImpl.i(
            Promotion.TAG,
            "[Promotion::getViewInfoWithCustomTypeForMercuryModule] success"
        )
        // The leading true and the other arguments are handed over unchanged; the content of the
        // JSON is decided entirely by combineViewInfoForMercury.
        val resultJson = PromotionImpl.combineViewInfoForMercury(
            true,
            mercuryViewID,
            promotionInit,
            responseCode,
            webViewInfoList
        )
        val retVal = ResultAPI(
            ResultAPI.Code.Success,
            promotionInit.response.resultMessage
        )
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
        val handler = Handler(Looper.getMainLooper())
        // resultJson is captured and delivered later from the main looper's queue, not inside this
        // call.
        handler.post { listener?.onReceiveInfo(retVal, resultJson) }
    }
}
