/*
 * Converts a finished SignInIdp response into a ResultAPI and a PlayerInfo for the wrapped
 * callback. Besides reading the id, token and DID as a plain sign-in does, it records the
 * signing-in provider and then the other linked providers from the response list. Known provider
 * types go into providerInfoData, and unrecognized ones go into customProviderInfoData keyed by
 * their raw idp_id string. A missing provider user id or type fails the whole response, while a
 * malformed list entry is only logged and skipped.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class AuthV4SignInIdpCallback(private val callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit) : (SignInIdp) -> Unit {

    override fun invoke(signInIdp: SignInIdp) {
        var result = with(AuthV4Network) { signInIdp.response.toResultAPI() }
        var playerInfo: AuthV4.PlayerInfo? = null
        if (signInIdp.response.isSuccess()) {
            playerInfo = AuthV4.PlayerInfo()
            try {
                val playerId = signInIdp.response.data?.getLong("player_id")
                if (playerId == null) {
                    throw Exception("player id is empty")
                } else {
                    playerInfo.playerId = playerId
                }
                playerInfo.playerToken = (signInIdp.response.header["Authorization"] as String?) ?: throw Exception("player token is empty")
                playerInfo.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                val providerUserId = signInIdp.response.data?.getString("idp_user_id")
                if (providerUserId == null) {
                    throw Exception("invaild provider user id.")
                }
                val providerType = signInIdp.response.data?.getString("idp_id")
                if (providerType == null) {
                    throw Exception("invaild provider type.")
                } else {
                    // getProviderType yields null for ids it does not recognize, which routes them
                    // to the custom map.
                    val type = AuthV4.ProviderType.getProviderType(providerType)
                    if (type != null) {
                        playerInfo.providerInfoData.put(type, AuthV4.ProviderInfo(type, providerUserId))
                    } else {
                        playerInfo.customProviderInfoData.put(providerType, AuthV4.ProviderInfo(providerType, providerUserId))
                    }
                }

                // Add the other linked providers, skipping guest/auto entries and empty or "-1" user ids
                signInIdp.response.list?.let { list ->
                    var i = 0
                    var length = list.length()
                    // The length check guards the do-while, which would otherwise read index 0 of
                    // an empty list.
                    if (length > 0) {
                        do {
                            // Taking idx with i++ before the body matters: continue jumps to the
                            // while check, so a skipped entry still advances the index.
                            val idx = i++
                            try {
                                val obj = list.getJSONObject(idx)
                                val providerId: String = obj.getString("idp_user_id")
                                val providerTypeStr = obj.getString("idp_id")
                                val providerType = AuthV4.ProviderType.getProviderType(providerTypeStr)
                                if (providerType == AuthV4.ProviderType.GUEST || providerType == AuthV4.ProviderType.AUTO || providerId.isBlank() || "-1" == providerId) {
                                    continue
                                }
                                // An entry whose type is already stored overwrites it, so a list
                                // entry can replace the primary provider recorded above; an
                                // unrecognized blank idp_id is dropped.
                                if (providerType != null) {
                                    playerInfo.providerInfoData?.put(providerType, AuthV4.ProviderInfo(providerType, providerId))
                                } else if (providerTypeStr.isNotBlank()) {
                                    playerInfo.customProviderInfoData?.put(providerTypeStr, AuthV4.ProviderInfo(providerTypeStr, providerId))
                                }
                            } catch (e: Exception) {
                                LoggerImpl.w("invaild provider info. : " + list.toString(4))
                            }
                        } while (i < length)
                    }
                }

            } catch (e: Exception) {
                val message = "ResponseAuthSignInIdp Exception: $e\n$signInIdp"
                LoggerImpl.w(message)
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data. $message")
                playerInfo = null
            }
        }

        callback.invoke(result, signInIdp, playerInfo)
    }
}
