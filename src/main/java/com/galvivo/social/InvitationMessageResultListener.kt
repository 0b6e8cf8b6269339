/*
 * Reports an invitation message write to a SendMessageListener: an unsuccessful result becomes
 * SocialHIVENetworkErrorSendInvitationMessage with an empty message, and no MessageWrite data is
 * passed on.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class InvitationMessageResultListener(private val listener: SocialHive.SendMessageListener) : (ResultAPI, MessageWrite) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, messageWrite: MessageWrite) {
        val result: ResultAPI
        if (!resultApi.isSuccess) {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorSendInvitationMessage
            result = ResultAPI(socialCode, "")
        } else {
            result = resultApi
        }
        listener.onSendMessage(result)
    }
}
