/*
 * Converts a finished Connect request into a ResultAPI. Only when that code is
 * AuthV4ConflictPlayer does it build a PlayerInfo for the conflicting player from the response
 * data. A parsing failure replaces the result with AuthV4ConflictPlayerHandlingFail and drops the
 * PlayerInfo, so a conflict code never arrives with a half-filled player.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * AuthV4 Connect Callback
 */
internal class ConnectCallback(
    private val callback: (
        resultApi: ResultAPI,
        data: Connect,
        conflictPlayerInfo: AuthV4.PlayerInfo?
    ) -> Unit
) : (Connect) -> Unit {
    override fun invoke(it: Connect) {

        // response result
        var responseResult = with(AuthV4Network) { it.response.toResultAPI() }

        // generate PlayerInfo (CONFLICT_PLAYER)
        var playerInfoData: AuthV4.PlayerInfo? = null
        // Any other result code skips parsing, and conflictPlayerInfo stays null.
        if(responseResult.code == ResultAPI.Code.AuthV4ConflictPlayer) {
            try {
                // Null data leaves the PlayerInfo null while the code stays AuthV4ConflictPlayer.
                it.response.data?.let {
                    playerInfoData = AuthV4.PlayerInfo()
                    playerInfoData!!.playerId = it.getLong( "player_id" )

                    val idpUserId = it.getString( "idp_user_id" )
                    val idpId = it.getString( "idp_id" )

                    // A recognized IdP is keyed by its enum; an unknown id is stored only if not
                    // blank, so a blank idp_id leaves no provider entry.
                    AuthV4.ProviderType.getProviderType(idpId)?.let {
                        playerInfoData!!.providerInfoData.put(
                            it, AuthV4.ProviderInfo(it, idpUserId)
                        )
                    } ?: run {
                        if( idpId.isNotBlank() ) {
                            playerInfoData!!.customProviderInfoData.put(idpId, AuthV4.ProviderInfo(idpId, idpUserId))
                        }
                    }
                }
            }
            catch (e: Exception) {
                // Discarding the partly built object keeps the callback from seeing half-parsed
                // data.
                playerInfoData = null
                val msgException = "ResponseAuthConnect Exception: $e\n${it}"
                LoggerImpl.w(AuthV4.TAG, msgException)
                // The wR log gets the short message, without the response dump included above.
                LoggerImpl.wR(AuthV4.TAG, "ResponseAuthConnect Exception: $e")
                responseResult = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4ConflictPlayerHandlingFail,
                    "invaild CONFLICT_PLAYER data: $msgException"
                )
            }
        }

        callback(
            responseResult,
            it,
            playerInfoData
        )
    }
}
