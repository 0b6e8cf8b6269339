/*
 * Turns a finished CustomAuthSignInIdp request into a ResultAPI, a PlayerInfo and the IdP id
 * string. On a successful response it copies into PlayerInfo the player id, the Authorization
 * token, the stored DID, the primary IdP user and IdP id, and an optional list of further linked
 * IdPs. A missing required field aborts parsing, nulls the PlayerInfo and turns the result into
 * AuthV4InvalidResponseData. A bad list entry is skipped on its own without failing the sign-in. A
 * non-success response passes through with a null PlayerInfo.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.CustomAuthSignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

/**
 * AuthV4 CustomAuthSignInIdp Callback
 */
internal class CustomAuthSignInIdpCallback(
    private val callback: (
        resultApi: ResultAPI,
        data: CustomAuthSignInIdp,
        playerInfo: AuthV4.PlayerInfo?,
        providerType: String?
    ) -> Unit
) : (CustomAuthSignInIdp) -> Unit {
    override fun invoke(it: CustomAuthSignInIdp) {

        // response result
        var responseResult = with(AuthV4Network) { it.response.toResultAPI() }

        // PlayerInfo & ProviderType
        var playerInfoData: AuthV4.PlayerInfo? = null
        // This is set as soon as idp_id is read and is not cleared on failure, so the callback can
        // get an id with a null PlayerInfo.
        var idpType: String? = null

        if (it.response.isSuccess()) {
            // The exception is kept so the result is replaced after the try, in one place.
            var exception: Exception? = null
            try {
                playerInfoData = AuthV4.PlayerInfo()
                // player id
                it.response.data?.getLong("player_id")?.let {
                    playerInfoData.playerId = it
                }
                    ?: run { throw Exception("player id is empty") }

                // player token
                it.response.header["Authorization"]?.let {
                    // A missing Authorization header throws just like a missing player id.
                    playerInfoData.playerToken = it as String
                }
                    ?: run { throw Exception("player token is empty") }

                // did
                playerInfoData.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""

                // user id
                val idpUserId =
                    it.response.data?.getString("idp_user_id")
                        ?: run { throw Exception("invaild provider user id.") }

                // idp id
                it.response.data?.getString("idp_id")?.also {
                    // A recognized IdP is keyed by its enum; any other id, blank included, goes
                    // into customProviderInfoData under the raw string.
                    idpType = it
                    AuthV4.ProviderType.getProviderType(it)?.also {
                        playerInfoData.providerInfoData.put(
                            it, AuthV4.ProviderInfo(it, idpUserId)
                        )
                    } ?: run {
                        playerInfoData.customProviderInfoData.put(idpType!!, AuthV4.ProviderInfo(idpType!!, idpUserId))
                    }
                }
                    ?: run { throw Exception("invaild provider type.") }

                // list
                it.response.list?.let {
                    // Each entry has its own try, so one malformed item is logged and the loop
                    // moves on to the next.
                    val len = it.length()
                    for (i in 0 until len) {
                        try {
                            val itemObj = it.getJSONObject(i)
                            val idpUserId = itemObj.getString("idp_user_id")
                            val idpId = itemObj.getString("idp_id")

                            AuthV4.ProviderType.getProviderType(idpId)?.let {
                                // GUEST and AUTO are never copied from the list, and neither are
                                // entries whose user id is blank or "-1".
                                if( it != AuthV4.ProviderType.GUEST &&
                                    it != AuthV4.ProviderType.AUTO
                                    && idpUserId.isNotBlank()
                                    && "-1" != idpUserId
                                ) {
                                    playerInfoData.providerInfoData.put(
                                        it, AuthV4.ProviderInfo(it, idpUserId)
                                    )
                                }
                            } ?: run {
                                // An unrecognized id is stored only when both the user id and the
                                // idp id are usable.
                                if (idpUserId.isNotBlank()
                                    && "-1" != idpUserId
                                    && idpId.isNotBlank()) {
                                    playerInfoData.customProviderInfoData.put(idpId, AuthV4.ProviderInfo(idpId, idpUserId))
                                }
                            }
                        }
                        catch (e: Exception) {
                            // This logs the whole list with an indent of 4, not just the failing
                            // entry.
                            LoggerImpl.w("invaild provider info. : " + it.toString(4))
                        }
                    }
                }
            }
            catch (e: Exception) {
                exception = e
                playerInfoData = null
            }

            if( exception != null ) {
                val msgException = "ResponseCustomAuthSignIn Exception: $exception\n$it"
                LoggerImpl.w(msgException)
                // This replaces the converted result, so a success status from the server reaches
                // the callback as a failure.
                responseResult = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild player data. $msgException"
                )
            }
        }

        callback(
            responseResult,
            it,
            playerInfoData,
            idpType
        )
    }
}
