/*
 * Turns a finished SignIn response into a ResultAPI and, on success, a PlayerInfo, then calls the
 * wrapped callback. The player id, the Authorization header token and the stored DID fill the
 * PlayerInfo. A missing id or token turns the result into an AuthV4InvalidResponseData failure
 * with null player info.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignIn
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class AuthV4SignInCallback(private val callback: (ResultAPI, SignIn, AuthV4.PlayerInfo?) -> Unit) : (SignIn) -> Unit {

    override fun invoke(signIn: SignIn) {
        var result = with(AuthV4Network) { signIn.response.toResultAPI() }
        var playerInfo: AuthV4.PlayerInfo? = null

        if (signIn.response.isSuccess()) {
            playerInfo = AuthV4.PlayerInfo()
            try {
                val playerId = signIn.response.data?.getLong("player_id")
                if (playerId == null) {
                    throw Exception("player id is empty")
                } else {
                    playerInfo.playerId = playerId
                }
                playerInfo.playerToken = (signIn.response.header["Authorization"] as String?) ?: throw Exception("player token is empty")
                // A missing DID becomes an empty string and does not fail sign-in.
                playerInfo.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
            } catch (e: Exception) {
                val message = "ResponseAuthSignIn Exception: $e\n$signIn"
                LoggerImpl.w(message)
                // This overrides a server success, so callers see a failure whenever the player
                // data is incomplete.
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data. $message")
                playerInfo = null
            }
        }
        callback.invoke(result, signIn, playerInfo)
    }
}
