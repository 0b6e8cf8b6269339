/*
 * Converts a UserMeNotification reply's response into a ResultAPI and passes it with the reply to
 * the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.galvivo.ResultAPI

internal class UserMeNotificationHandler(private val callback: (ResultAPI, UserMeNotification) -> Unit)
    : Function1<UserMeNotification, Unit> {
    override fun invoke(it: UserMeNotification) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
