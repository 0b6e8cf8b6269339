/*
 * Converts a GetPolicy response into a ResultAPI and passes it, together with the whole protocol
 * object, to the callback without inspecting the payload.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.galvivo.ResultAPI

class AuthV4NetworkGetPolicyHandler(private val callback: (result: ResultAPI, it: GetPolicy) -> Unit) :
        Function1<GetPolicy, Unit> {
    override fun invoke(it: GetPolicy) {
        val result: ResultAPI = with(AuthV4Network) { it.response.toResultAPI() }

        callback(result, it)
    }
}
