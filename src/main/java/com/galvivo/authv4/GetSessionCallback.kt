/*
 * Takes a completed GetSession request and passes its ResultAPI, the request, and its hive and
 * member session strings to the callback. The sessions are read even when the result is a failure.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.ResultAPI

internal class GetSessionCallback(val callback: (ResultAPI, GetSession, String, String) -> Unit) : (GetSession) -> Unit {
    @Suppress("ReplaceGetOrSet")
    override fun invoke(it: GetSession) {
        val resultAPI = with(AuthV4Network) { it.response.toResultAPI() }
        val hiveSession = it.response.hiveSession
        val memberSession = it.response.memberSession
        callback(resultAPI, it, hiveSession, memberSession)
    }
}
