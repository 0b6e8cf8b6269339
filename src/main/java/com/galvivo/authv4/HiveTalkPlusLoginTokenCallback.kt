/*
 * Forwards the login token and its result unchanged to the listener, on the thread that invokes
 * it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class HiveTalkPlusLoginTokenCallback(
    private val listener: AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener
) : (ResultAPI, String) -> Unit {
    override fun invoke(result: ResultAPI, loginToken: String) {
        listener.onAuthV4GetHiveTalkPlusLoginToken(result, loginToken)
    }
}
