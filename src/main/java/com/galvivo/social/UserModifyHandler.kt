/*
 * Maps a UserModify reply's response to a ResultAPI and forwards it, with the reply, to the
 * callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserModify
import com.galvivo.ResultAPI

internal class UserModifyHandler(private val callback: (ResultAPI, UserModify) -> Unit)
    : Function1<UserModify, Unit> {
    override fun invoke(it: UserModify) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
