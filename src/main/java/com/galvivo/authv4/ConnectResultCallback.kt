/*
 * Handles the server's connect response. On success it records the provider's info in the local
 * player, saves the serialized player, makes it the current player and uploads the profile. The
 * connect finishes only when the upload callback runs. A blacklist code shows a dialog first; any
 * other failure clears the in-progress flag and finishes at once, and a conflict code also records
 * the conflicting player.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

internal class ConnectResultCallback(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener
) : (ResultAPI, Connect, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(resultApi: ResultAPI, connect: Connect, conflictPlayerInfo: AuthV4.PlayerInfo?
    ) {
        if (resultApi.code === ResultAPI.Code.Success) {
            localPlayerInfo.providerInfoData[provider.idpType] = provider.myProviderInfo
            Property.INSTANCE.setValue(
                AuthV4Keys.PLAYER_INFO_SERIALIZE,
                localPlayerInfo.serialize()
            )
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = localPlayerInfo

            // isInProgressSign stays set here; ConnectUploadCallback clears it and reports this
            // connect result, not the upload result.
            AuthV4Impl.uploadProfile(
                localPlayerInfo,
                provider,
                ConnectUploadCallback(resultApi, conflictPlayerInfo, fApiName, listener)
            )
        } else {
            if (resultApi.code === ResultAPI.Code.AuthV4UserInBlacklist) {
                with(AuthV4Network) { connect.response.showBlacklistDialog(
                    resultApi,
                    ConnectMaintenanceListener(conflictPlayerInfo, fApiName, listener)
                ) }
            } else {
                if (resultApi.code === ResultAPI.Code.AuthV4ConflictPlayer) {
                    // The conflicting player stays in AuthV4Impl after this connect finishes.
                    AuthV4Impl.recentConflictPlayerInfo = conflictPlayerInfo
                }
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.onConnectFinish(resultApi, conflictPlayerInfo, fApiName, listener)
            }
        }
    }
}
