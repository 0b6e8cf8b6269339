/*
 * Handles the server's disconnect response. On success it removes the provider from the local
 * player's provider map, saves the serialized player and makes it current. It then logs out of
 * that provider and reports the disconnect result once the logout calls back. A blacklist error
 * code shows a dialog before finishing. Any other failure, or a provider type with no adapter,
 * clears the in-progress flag and finishes at once.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

/**
 * AuthV4 Disconnect Callback
 */
internal class DisconnectCallback(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val providerType: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener
) : (ResultAPI, Disconnect) -> Unit, (Disconnect) -> Unit {
    override fun invoke(resultApi: ResultAPI, disconnect: Disconnect) {
        if (resultApi.isSuccess) {
            localPlayerInfo.providerInfoData.remove(providerType)
            Property.INSTANCE.setValue(
                AuthV4Keys.PLAYER_INFO_SERIALIZE,
                localPlayerInfo.serialize()
            )
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = localPlayerInfo

            val provider = AuthV4ProviderAdapter.getInstance(providerType)
            val apiName = fApiName
            val tmpListener = listener
            // The provider entry has already been removed and saved by this point, so the player
            // stays disconnected locally even though AuthV4InvalidProviderType is reported.
            if (provider == null) {
                val message = "[disconnect] this provider type is invalid. : " + providerType
                LoggerImpl.w(AuthV4.TAG, message)

                AuthV4Impl.isInProgressSign = false
                val result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    message
                )
                AuthV4Impl.onDisconnectFinish(result, apiName, tmpListener)
            } else {
                // The logout callback reports resultApi, the disconnect result, and not the logout
                // result.
                provider.logout(DisconnectProviderLogoutCallback(resultApi, fApiName, listener))
            }
        } else {
            // This branch checks the numeric error code, whereas ConnectResultCallback compares
            // the result code enum.
            if (resultApi.errorCode == ResultAPI.BLACKLIST) {
                with(AuthV4Network) { disconnect.response.showBlacklistDialog(
                    resultApi,
                    DisconnectMaintenanceCallback(fApiName, listener)
                ) }
            } else {
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.onDisconnectFinish(resultApi, fApiName, listener)
            }
        }
    }

    /**
     * Response form: passes the converted result with the raw response to the handler above.
     * Nothing is parsed here.
     */
    override fun invoke(it: Disconnect) {
        invoke(with(AuthV4Network) { it.response.toResultAPI() }, it)
    }
}
