/*
 * Converts a SelectIdp response into a ResultAPI and forwards it with the response object, so the
 * callback also receives the player info given when this handler was built.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

class AuthV4NetworkSelectIdpHandler(
        private val callback: (result: ResultAPI, it: SelectIdp, playerInfo: AuthV4.PlayerInfo) -> Unit,
        private val playerInfo: AuthV4.PlayerInfo
) :
        Function1<SelectIdp, Unit> {
    override fun invoke(it: SelectIdp) {
        val result: ResultAPI = with(AuthV4Network) { it.response.toResultAPI() }

        callback(result, it, playerInfo)
    }
}
