/*
 * Handles a sign-in response from an identity provider. A success with a player makes it
 * AuthV4Impl's current player, persists it if it serializes to non-null, and uploads its profile;
 * SignInProviderProfileHandler finishes sign-in once the upload reports back. Blacklist and
 * expired-session errors finish through their own listeners, so all three paths return and only
 * the remaining outcomes reach onSignInFinish here.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

internal class SignInProviderHandler(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val provider: AuthV4ProviderAdapter
) : (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit {

    override fun invoke(resultApi: ResultAPI, signInIdp: SignInIdp, playerInfo: AuthV4.PlayerInfo?) {
        if (resultApi.isSuccess && playerInfo != null) {
            // Set in memory before serializing, so it stays current even when nothing is written.
            AuthV4Impl.playerInfo = playerInfo

            // 로컬 세션에 플레이어 정보 저장
            val playerInfoString = playerInfo.serialize()
            playerInfoString?.let {
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoString)

                Property.INSTANCE.writeProperties()
            }
            AuthV4Impl.uploadProfile(
                playerInfo = playerInfo,
                provider = provider,
                handler = SignInProviderProfileHandler(
                    resultApi = resultApi,
                    playerInfo = playerInfo,
                    fApiName = fApiName,
                    listener = listener
                )
            )
            return
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            // blacklist
            with(AuthV4Network) { signInIdp.response.showBlacklistDialog(
                resultApi = resultApi,
                listener = SignInProviderMaintenanceListener(
                    playerInfo = playerInfo,
                    resultApi = resultApi,
                    fApiName = fApiName,
                    listener = listener
                )
            ) }
            return
        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            // 인증 만료, 로그 아웃
            AuthV4Impl.isInProgressSign = false

            AuthV4Impl.signOut(
                SignInProviderSignOutListener(
                    listener = listener,
                    resultApi = resultApi
                )
            )
            return
        } else {
            // 에러.
            AuthV4Impl.playerInfo = playerInfo
        }

        // Reached by errors other than blacklist and expired session, or by a success with a null
        // player; the current player was just set to the returned value, possibly null, rather
        // than cleared.
        AuthV4Impl.onSignInFinish(
            resultApi,
            playerInfo,
            fApiName,
            listener
        )
    }
}
