/*
 * Forwards a message notification count response to an AsyncRequestListener: a failure is replaced
 * by SocialHIVENetworkErrorMessageNotiCount with an empty message, and a success passes through
 * unchanged.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class MessageNotiCountResultListener(
    private val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, messageNotiCount: MessageNotiCount, badge: SocialHive.SocialBadge) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorMessageNotiCount
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        // The response content JSON is delivered in both branches, so callers may get data
        // alongside an error code.
        listener.onComplete(result, messageNotiCount.response.contentJSONObject)
    }
}
