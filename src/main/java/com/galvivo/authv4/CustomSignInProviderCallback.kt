/*
 * Handles the server reply to a custom-provider sign-in and routes it to one of four outcomes. On
 * success with player info, it stores the player, persists its serialized form and uploads the
 * profile, leaving the final report to CustomSignInUploadCallback. A blacklist error shows the
 * blacklist dialog, an invalid session triggers sign-out, and anything else finishes sign-in
 * directly.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.CustomAuthSignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class CustomSignInProviderCallback(private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener) :
    (ResultAPI, CustomAuthSignInIdp, AuthV4.PlayerInfo?, String?) -> Unit {
    override fun invoke(result: ResultAPI, customSignInResponse: CustomAuthSignInIdp, playerInfo: AuthV4.PlayerInfo?, playerInfoSerialize: String?) {
        // Both playerInfo and its serialized string must be present; a success with either one
        // null skips the two error checks and lands in the last branch.
        if (result.isSuccess && playerInfo != null && playerInfoSerialize != null) {
            AuthV4Impl.playerInfo = playerInfo
            // If serialize() returns null, nothing is stored or uploaded, and this branch never
            // calls the listener.
            playerInfo.serialize()?.let {
                val apiName = fApiName
                val signInListener = this.listener
                // The serialized player is written to storage before the upload starts, regardless
                // of how the upload ends.
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, it)
                Property.INSTANCE.writeProperties()
                AuthV4Network.ProfileApi.upload(
                    playerInfo,
                    playerInfoSerialize,
                    "",
                    "",
                    CustomSignInUploadCallback(
                        playerInfoSerialize,
                        result,
                        playerInfo,
                        apiName,
                        signInListener
                    )
                )
            }
        } else if (result.errorCode == ResultAPI.BLACKLIST) {
            with(AuthV4Network) { customSignInResponse.response.showBlacklistDialog(
                result,
                CustomSignInMaintenanceListener(playerInfo, result, fApiName, listener)
            ) }
        } else if (result.errorCode == ResultAPI.INVALID_SESSION) {
            // The in-progress flag is cleared before signing out. The listener is then reached
            // only through CustomSignInSignOutListener.
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(CustomSignInSignOutListener(listener, result))
        } else {
            // This stores playerInfo even when it is null or the result failed.
            AuthV4Impl.playerInfo = playerInfo
            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }

}
