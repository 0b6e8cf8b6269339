/*
 * Fills the provider maps of an existing PlayerInfo from a finished SignInPlayer response and
 * hands the result to the wrapped callback. Inside invoke, the parameter of the same name shadows
 * the constructor's signInPlayer protocol, which is used only in the failure message. An array
 * entry becomes a provider record only when it belongs to this player and is not guest or auto,
 * and only when its user id is neither empty nor "-1". Unlike the sign-in callbacks, this one
 * passes the PlayerInfo on even after a failure.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

internal class AuthV4SignInPlayerCallback(
    private val signInPlayer: Protocol<SignInPlayer>,
    private val callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo) -> Unit,
    private val playerInfo: AuthV4.PlayerInfo
) : (SignInPlayer) -> Unit {

    override fun invoke(signInPlayer: SignInPlayer) {
        var result = with(AuthV4Network) { signInPlayer.response.toResultAPI() }
        if (signInPlayer.response.isSuccess()) {
            try {
                signInPlayer.response.data?.let { jsonArray ->
                    playerInfo.providerInfoData = HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>()
                    playerInfo.customProviderInfoData = HashMap<String, AuthV4.ProviderInfo>()

                    var i = 0
                    var length = jsonArray.length()
                    if (length > 0) {
                        do {
                            val idx = i++
                            try {
                                val obj: JSONObject = jsonArray.getJSONObject(idx)
                                val playerId = obj.getLong("player_id")
                                val providerId: String = obj.getString("idp_user_id")
                                val providerTypeStr = obj.getString("idp_id")
                                val providerType = AuthV4.ProviderType.getProviderType(providerTypeStr)
                                // Entries for other players are skipped: with playerId 100, an
                                // entry whose player_id is 200 adds nothing.
                                if (playerInfo.playerId != playerId || providerType == AuthV4.ProviderType.GUEST || providerType == AuthV4.ProviderType.AUTO || providerId.isBlank() || "-1" == providerId) {
                                    continue
                                }
                                if (providerType != null) {
                                    playerInfo.providerInfoData.put(providerType, AuthV4.ProviderInfo(providerType, providerId))
                                } else if (providerTypeStr.isNotBlank()) {
                                    playerInfo.customProviderInfoData.put(providerTypeStr, AuthV4.ProviderInfo(providerTypeStr!!, providerId))
                                }

                            } catch (e: Exception) {
                                LoggerImpl.w("invaild provider info. : " + jsonArray.toString(4))
                            }
                        } while (i < length)
                    }
                }
            } catch (e: Exception) {
                val message = "ResponseAuthSignInPlayer Exception: " + e + "\n"+this.signInPlayer
                LoggerImpl.w(message)
                // The PlayerInfo is not cleared here, so it may still hold the maps filled before
                // the exception.
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data: $message")
            }
        }

        callback.invoke(result, signInPlayer, playerInfo)

    }
}
