/*
 * Adapts a network callback carrying a UaUser and optional invitation data into one call on the
 * AppInvitationDataListener, after logging the API callback result. A failed response yields a
 * network-error ResultAPI and null data. Otherwise the listener gets a success ResultAPI with the
 * response's result message, plus the data as received. Both paths call the listener directly on
 * the thread that invokes the handler.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Handler for [PromotionImpl.getAppInvitationData].
 * Parameter for network callback, [UaUser].
 */
internal class AppInvitationDataHandler(
    private val apiName: String,
    private val listener: Promotion.AppInvitationDataListener
) : Function2<UaUser, Promotion.AppInvitationData?, Unit> {

    override fun invoke(uaUser: UaUser, appInvitationData: Promotion.AppInvitationData?) {
        if (uaUser.response.isFailure()) {
            LoggerImpl.w(Promotion.TAG, "[Promotion] request failed")
            // The response's toString is passed as the third argument, so the failure text reaches
            // both the callback log and the listener.
            val retVal = ResultAPI(
                ResultAPI.NETWORK,
                ResultAPI.Code.PromotionNetworkError,
                uaUser.response.toString()
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
            listener.onAppInvitationData(retVal, null)
            // Returning here keeps the success path from calling the listener a second time.
            return
        }
        LoggerImpl.i(Promotion.TAG, "[getAppInvitationData] acquisition network success")
        val retVal =
            ResultAPI(ResultAPI.Code.Success, uaUser.response.resultMessage)
        LoggerImpl.dL(
            Promotion.TAG,
            "[getAppInvitationData] result : $retVal, AppInvitationData : $appInvitationData"
        )
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, retVal.toString())
        // appInvitationData is forwarded unchanged and may still be null on this success path.
        listener.onAppInvitationData(retVal, appInvitationData)
    }
}
