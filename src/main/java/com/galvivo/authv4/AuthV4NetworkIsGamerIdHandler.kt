/*
 * Checks an IsGamerId response and reports through the callback whether it names a gamer id, along
 * with the response's signature and url. A successful response that lacks either field becomes an
 * invalid-response-data failure. A failed response keeps its converted result and reports false.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.IsGamerId
import com.galvivo.ResultAPI

class AuthV4NetworkIsGamerIdHandler(private val callback: (result: ResultAPI, isGamerId: Boolean, signature: String, url: String) -> Unit) :
        Function1<IsGamerId, Unit> {
    override fun invoke(it: IsGamerId) {
        var result: ResultAPI = with(AuthV4Network) { it.response.toResultAPI() }
        var isGamerId = false

        if (it.response.result.isSuccess && it.response.isSuccess()) {
            // a gamer id needs both a signature and a url
            if (it.response.signature.isBlank() || it.response.url.isBlank())
                result =
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
            else
                isGamerId = true
        }

        callback(result, isGamerId, it.response.signature, it.response.url)
    }
}
