/*
 * Converts a TalkPlusGetToken response into a ResultAPI and passes it, with the response's token
 * string, to the callback without checking the outcome.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.TalkPlusGetToken
import com.galvivo.ResultAPI

class AuthV4NetworkGetHiveTalkPlusLoginTokenHandler(private val callback: (result: ResultAPI, talkPlusToken: String) -> Unit) :
        Function1<TalkPlusGetToken, Unit> {
    override fun invoke(it: TalkPlusGetToken) {
        val result: ResultAPI = with(AuthV4Network) { it.response.toResultAPI() }

        callback(result, it.response.talkPlusToken)
    }
}
