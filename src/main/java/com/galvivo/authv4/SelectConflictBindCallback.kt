/*
 * Handles the server reply after the user chose to bind a conflicting provider to the current
 * player. On success it adds that provider to the player's provider map, persists and installs the
 * player, clears the remembered conflict player, and uploads the profile when a provider adapter
 * exists. A blacklist error shows the blacklist dialog; other failures end sign-in directly.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

internal class SelectConflictBindCallback(
    private val conflictProviderInfo: AuthV4.ProviderInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, SelectIdp, AuthV4.PlayerInfo) -> Unit {

    override fun invoke(result: ResultAPI, selectIdp: SelectIdp, playerInfo: AuthV4.PlayerInfo) {
        if (result.isSuccess) {
            // The map is keyed by provider type, so an existing entry of the same type is
            // replaced.
            playerInfo.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfo.serialize())
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = playerInfo
            //recent PlayerInfo reset
            AuthV4Impl.recentConflictPlayerInfo = null
            val authV4Provider = AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
            if (authV4Provider != null) {
                AuthV4Impl.uploadProfile(
                    playerInfo, authV4Provider,
                    ConflictBindResultCallback(result, playerInfo, fApiName, listener)
                )
            } else {
                // With no adapter for the type, sign-in finishes without a profile upload.
                AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
            }
        } else if (result.errorCode == ResultAPI.BLACKLIST) {
            with(AuthV4Network) { selectIdp.response.showBlacklistDialog(
                result,
                ConflictBindMaintenanceListener(fApiName, listener)
            ) }
        } else {
            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }
}
