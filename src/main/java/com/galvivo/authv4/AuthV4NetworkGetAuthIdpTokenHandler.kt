/*
 * Turns an AuthIdpToken protocol response into a callback carrying a ResultAPI, the identity
 * provider user id and the token. The result is converted from the response once and passed on
 * unchanged. The two strings are read only when the response reports success and has data;
 * otherwise both stay empty.
 */
package com.galvivo.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.authv4.AuthIdpToken
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class AuthV4NetworkGetAuthIdpTokenHandler(private val callback: (result: ResultAPI, idpUserId: String, idpToken: String) -> Unit) :
        Function1<AuthIdpToken, Unit> {
    override fun invoke(it: AuthIdpToken) {
        val result: ResultAPI = with(AuthV4Network) { it.response.toResultAPI() }
        var ex: Exception? = null

        var idpUserId = ""
        var idpToken = ""

        val data = it.response.data
        if (it.response.result.isSuccess && it.response.isSuccess() && data != null) {
            try {
                LoggerImpl.i(AuthV4.TAG, "[AuthV4Network] getAuthIdpToken, get userId and token")
                idpUserId = data.getString(HiveKeys.KEY_idp_user_id.value)
            } catch (e: Exception) {
                ex = e
            }

            try {
                // The token is read only if the user id read succeeded, so at most one exception
                // is kept, and a failed read leaves the converted result as it was.
                if (ex == null)
                    idpToken = data.getString(HiveKeys.KEY_idp_token.value)
            } catch (e: Exception) {
                ex = e
            }

            if (ex != null) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAuthIdpToken response Exception: $ex")
                // the user id read before a failed token read is still passed on
                callback(result, idpUserId, "")
            } else
                callback(result, idpUserId, idpToken)
        } else {
            callback(result, idpUserId, idpToken)
        }
    }
}
