/*
 * Parses a successful UaUser response's content JSON into AppInvitationData and passes both the
 * response and the data to the wrapped callback. The data stays null when the response failed or
 * parsing threw. In that case the exception is printed and logged, and the callback still runs.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal class UaUserCallback(private val callback: (response: UaUser,
                                                     appInvitationData: Promotion.AppInvitationData?) -> Unit) : (UaUser) -> Unit {
    override fun invoke(it: UaUser) {
        var appInvitationData : Promotion.AppInvitationData? = null
        if ( it.response.isSuccess()) {
            try {
                appInvitationData = Promotion.AppInvitationData(it.response.contentJSONObject.toString())
            }catch(e: Exception){
                e.printStackTrace()
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] uaUser Exception: ${e}")
            }
        }
        callback.invoke(it, appInvitationData)
    }
}
