/*
 * Handles a player sign-in response. On success the returned player is persisted when it
 * serializes to non-null, becomes AuthV4Impl's current player, and an adapter is obtained for each
 * of its providers; on other errors the current player is cleared. Those two paths end in
 * onSignInFinish, while the blacklist and expired-session paths return early and finish through
 * their own listeners.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

internal class SignInPlayerHandler(
    private val playerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, SignInPlayer, AuthV4.PlayerInfo) -> Unit {

    override fun invoke(
        resultApi: ResultAPI,
        signInPlayer: SignInPlayer,
        responsePlayerInfo: AuthV4.PlayerInfo
    ) {
        if (resultApi.isSuccess) {
            val playerInfoString = responsePlayerInfo.serialize()
            if (playerInfoString != null) {
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoString)
                Property.INSTANCE.writeProperties()
            }

            AuthV4Impl.playerInfo = responsePlayerInfo

            AuthV4Impl.playerInfo?.let {
                for (providerType in it.providerInfoData.keys) {
                    // The returned adapter is discarded; the call is made once per provider key.
                    AuthV4ProviderAdapter.getInstance(providerType)
                }
            }
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            // blacklist
            with(AuthV4Network) { signInPlayer.response.showBlacklistDialog(
                resultApi = resultApi,
                listener = SignInPlayerMaintenanceListener(
                    resultApi = resultApi,
                    playerInfo = playerInfo,
                    fApiName = fApiName,
                    listener = listener
                )
            ) }
            // Returning here keeps sign-in from finishing twice, since
            // SignInPlayerMaintenanceListener calls onSignInFinish itself.
            return
        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            // 인증 만료, 로그 아웃
            AuthV4Impl.isInProgressSign = false

            AuthV4Impl.signOut(
                SignInPlayerSignOutListener(
                    listener = listener,
                    resultApi = resultApi
                )
            )
            return
        } else {
            // 에러.
            AuthV4Impl.playerInfo = null
        }

        // Passes the player given at construction, not responsePlayerInfo.
        AuthV4Impl.onSignInFinish(
            resultApi,
            playerInfo,
            fApiName,
            listener
        )
    }
}
