/*
 * Turns a UaSenderInfo response into an AppInvitationSenderInfo and passes both to the wrapped
 * callback. On success it reads result_code, and also sender_vid when a "result" object is
 * present. A failed response, or any exception while reading the JSON, gives a result code of -1.
 * The callback runs once on every path.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal class UaSenderInfoCallback(private val callback: (response: UaSenderInfo,
                                                           appInvitationData: Promotion.AppInvitationSenderInfo) -> Unit) : (UaSenderInfo) -> Unit {
    override fun invoke(it: UaSenderInfo) {
        val appInvitationSenderInfo :Promotion.AppInvitationSenderInfo =
        if (it.response.isSuccess()) {
            try {
                // result_code is read in both branches. Only the presence of "result" decides
                // whether sender_vid is read as well.
                if (it.response.contentJSONObject.has("result")) {
                    Promotion.AppInvitationSenderInfo(it.response.contentJSONObject.getInt("result_code"),
                        it.response.contentJSONObject.getJSONObject("result").getString("sender_vid"))
                }
                else {
                    Promotion.AppInvitationSenderInfo(it.response.contentJSONObject.getInt("result_code"))
                }
            }
            catch(e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] uaSenderInfo Exception: ${e}")
                Promotion.AppInvitationSenderInfo(-1)
            }
        } else {
            Promotion.AppInvitationSenderInfo(-1)
        }

        callback.invoke(it, appInvitationSenderInfo)
    }
}
