/*
 * Passes the finished SocialConnect to a two-argument handler along with a ResultAPI built from
 * its response first.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.galvivo.ResultAPI

internal class SocialConnectCallback(private val callback: (resultAPI: ResultAPI, protocol: SocialConnect) -> Unit) : ((SocialConnect) -> Unit) {

    override fun invoke(it: SocialConnect) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
