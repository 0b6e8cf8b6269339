/*
 * Passes the finished GuestLogin to a two-argument handler along with a ResultAPI built from its
 * response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.galvivo.ResultAPI

internal class GuestLoginCallback(private val callback: (resultAPI: ResultAPI, protocol: GuestLogin) -> Unit) : ((GuestLogin) -> Unit) {

    override fun invoke(it: GuestLogin) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
