/*
 * Handles a guest sign-in response in one of four ways. A success with a player stores it in
 * Property and AuthV4Impl before finishing. A blacklist error shows the blacklist dialog, whose
 * listener finishes sign-in. An expired session signs out and reports through
 * SignInGuestSignOutListener. Any other outcome clears the current player and finishes with the
 * error.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignIn
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class SignInGuestHandler(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, SignIn, AuthV4.PlayerInfo?) -> Unit {

    override fun invoke(resultApi: ResultAPI, signIn: SignIn, playerInfo: AuthV4.PlayerInfo?) {
        if (resultApi.isSuccess && playerInfo != null) {
            // 로컬 세션에 플레이어 정보
            val playerInfoString = playerInfo.serialize()
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoString)

            Property.INSTANCE.writeProperties()

            AuthV4Impl.playerInfo = playerInfo

            // Finishes with a newly built ResultAPI instead of the response's result.
            AuthV4Impl.onSignInFinish(
                ResultAPI(),
                playerInfo,
                fApiName,
                listener
            )
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            // blacklist
            with(AuthV4Network) { signIn.response.showBlacklistDialog(
                resultApi = resultApi,
                listener = SignInGuestBlacklistListener(
                    fApiName = fApiName,
                    resultApi = resultApi,
                    playerInfo = playerInfo,
                    listener = listener
                )
            ) }
        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            // 인증 만료, 로그 아웃
            AuthV4Impl.isInProgressSign = false

            // The in-progress flag is cleared first, and onSignInFinish is not called on this
            // path; the listener gets the original error once sign-out completes.
            AuthV4Impl.signOut(
                SignInGuestSignOutListener(listener = listener, resultApi = resultApi)
            )
        } else {
            AuthV4Impl.playerInfo = null

            AuthV4Impl.onSignInFinish(
                resultApi,
                playerInfo,
                fApiName,
                listener
            )
        }
    }
}
