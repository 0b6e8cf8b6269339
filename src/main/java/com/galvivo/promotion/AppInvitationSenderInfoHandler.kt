/*
 * Converts a UaSenderInfo network callback into one AppInvitationSenderInfoListener call. A failed
 * response maps to RESPONSE_FAIL with a server-response error code, not a network error. Both
 * branches assign a single retVal that is logged and delivered at the end. The listener is called
 * directly on the invoking thread.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Handler for [PromotionImpl.getAppInvitationSenderInfo].
 * Parameter for network callback, [UaSenderInfo].
 */
internal class AppInvitationSenderInfoHandler(
    private val apiName: String,
    private val listener: Promotion.AppInvitationSenderInfoListener
) : Function2<UaSenderInfo, Promotion.AppInvitationSenderInfo?, Unit> {

    override fun invoke(
        uaSenderInfo: UaSenderInfo,
        appInvitationSenderInfo: Promotion.AppInvitationSenderInfo?
    ) {
        // Declared without a value, so each branch must assign it exactly once before the shared
        // log and callback below.
        val retVal: ResultAPI
        if (uaSenderInfo.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[getAppInvitationSenderInfo] request failed")
            retVal = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.PromotionServerResponseError,
                uaSenderInfo.response.toString()
            )
        } else {
            LoggerImpl.i(Promotion.TAG, "[getAppInvitationSenderInfo] acquisition network success")
            retVal = ResultAPI(
                ResultAPI.Code.Success,
                uaSenderInfo.response.resultMessage
            )
            LoggerImpl.dL(
                Promotion.TAG,
                "[getAppInvitationSenderInfo] result : $retVal, AppInvitationSenderInfo : $appInvitationSenderInfo"
            )
        }
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
        // On failure the sender info argument is still passed on as received rather than replaced
        // with null, so listeners must check retVal before using it.
        listener.onAppInvitationSenderInfo(retVal, appInvitationSenderInfo)
    }
}
