/*
 * Delivers the result of a Mercury view-info request to an optional listener; a null listener
 * receives nothing. Failures report an error with null info on the calling thread. On success, the
 * info is combined using the forced flag and view id, and the listener is notified on the main
 * thread.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * PromotionViewInfoWithJSONListener의 responce 콜백 (Mercury 용)
 */
internal class MercuryViewInfoCallback(
    private val listener: Promotion.PromotionViewInfoWithJSONListener?,
    private val isForced: Boolean,
    private val mercuryViewID: Int
) : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(init: Init, maintenanceType: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        // Request-level failure is tested first, so a transport error is reported as NETWORK
        // rather than as a server response error.
        if (init.response.result.isFailure) {
            LoggerImpl.i(Promotion.TAG, "[Promotion::getViewInfoWithViewTypeForMercuryModule] request failed")
            listener?.onReceiveInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                null
            )
        } else if (init.response.isFailure()) {
            LoggerImpl.i(Promotion.TAG, "[Promotion::getViewInfoWithViewTypeForMercuryModule] response failed")
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError)
            listener?.onReceiveInfo(
                result,
                null
            )
        } else {
            LoggerImpl.i(Promotion.TAG, "[Promotion::getViewInfoWithViewTypeForMercuryModule] success")
            val webViewInfoResult = PromotionImpl.combineViewInfoForMercury(isForced, mercuryViewID, init, maintenanceType, webViewInfoList)
            val result = ResultAPI(ResultAPI.Code.Success, init.response.resultMessage)
            // Only the success path is posted to the main looper. The failure paths call the
            // listener directly on whatever thread invokes this callback.
            val handler = Handler(Looper.getMainLooper())
            handler.post { listener?.onReceiveInfo(result, webViewInfoResult) }
        }
    }
}
