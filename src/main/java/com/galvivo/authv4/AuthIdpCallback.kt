/*
 * Turns a finished AuthIdp request into the arguments for the wrapped callback: a ResultAPI
 * converted through AuthV4Network, the player id, IdP user id and IdP id read from the response
 * data, and a PlayerInfo. The PlayerInfo is filled from those ids, the Authorization header and
 * the stored DID. The instance is itself the function the request invokes, and it ends by handing
 * all five values to the callback.
 */
package com.galvivo.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.authv4.AuthIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

/**
 * AuthV4 AuthIdp Callback
 */
internal class AuthIdpCallback(
    private val callback: (
        result: ResultAPI,
        playerId: Long,
        userId: String,
        idpId: String,
        playerInfo: AuthV4.PlayerInfo?
    ) -> Unit
) : (AuthIdp) -> Unit {
    override fun invoke(it: AuthIdp) {

        // The result comes straight from the response, and failures inside the try below leave it
        // unchanged.
        var api: ResultAPI = with(AuthV4Network) { it.response.toResultAPI() }
        // These defaults of 0L and empty strings are what the callback receives when the checks
        // below fail.
        var playerId: Long = 0L
        var userId: String = ""
        var idpId: String = ""

        // PlayerInfo
        var playerInfo: AuthV4.PlayerInfo? = null
        // The transport result, the response status and a "data" key must all be good; otherwise
        // playerInfo stays null.
        if (
            it.response.result.isSuccess &&
            it.response.isSuccess() &&
            it.response.contentJSONObject.has("data")
        ) {
            playerInfo = AuthV4.PlayerInfo()
            try {
                LoggerImpl.i(
                    AuthV4.TAG,
                    "[AuthV4Network] getAuthIdp, response - set playerId userId idpId"
                )
                // If data is null, the ids keep their defaults while playerInfo is still built.
                it.response.data?.let { data ->
                    playerId = data.getLong(HiveKeys.KEY_player_id.value)
                    userId = data.getString(HiveKeys.KEY_idp_user_id.value)
                    idpId = data.getString(HiveKeys.KEY_idp_id.value)
                }

                playerInfo.playerId = playerId
                // player token
                it.response.header["Authorization"]?.let {
                    // A missing header throws, so playerInfo keeps only its playerId and gets no
                    // DID or provider entry.
                    playerInfo.playerToken = it as String
                } ?: run { throw Exception("player token is empty") }

                playerInfo.did = Property.INSTANCE.getValue(AuthV4Keys.DID).orEmpty()
                // A recognized IdP goes into providerInfoData keyed by its enum, and any other id
                // goes into customProviderInfoData keyed by the raw string.
                AuthV4.ProviderType.getProviderType(idpId)?.let {
                    playerInfo.providerInfoData.put(
                        it,
                        AuthV4.ProviderInfo(it, userId)
                    )
                } ?: run {
                    playerInfo.customProviderInfoData.put(idpId, AuthV4.ProviderInfo(idpId, userId))
                }
            } catch (e: Exception) {
                // The error is only logged, and the callback still gets whatever was set before
                // the throw.
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAuthIdp response Exception: $e")
            }
        }
        callback(api, playerId, userId, idpId, playerInfo)
    }
}
