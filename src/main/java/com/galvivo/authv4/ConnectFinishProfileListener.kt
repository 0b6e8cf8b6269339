/*
 * Refreshes the local player from a profile lookup, then reports the connect outcome. If the
 * lookup succeeded and its first profile has the local player's ID, the name and image are copied
 * in, and the player is serialized into Property, written out and made AuthV4Impl's current
 * player.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import java.util.ArrayList

internal class ConnectFinishProfileListener(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener?,
    private val conflictPlayer: AuthV4.PlayerInfo?
) : AuthV4.AuthV4GetProfileListener {

    override fun onAuthV4GetProfile(resultApi: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        if (resultApi.isSuccess && profileInfoList != null) {
            val targetPlayerProfileInfo = profileInfoList[0]
            // A profile for any other player leaves both the local and the stored player
            // unchanged.
            if (localPlayerInfo.playerId == targetPlayerProfileInfo.playerId) {
                localPlayerInfo.playerName = targetPlayerProfileInfo.playerName
                localPlayerInfo.playerImageUrl = targetPlayerProfileInfo.playerImageUrl

                val playerInfoString = localPlayerInfo.serialize()
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoString)

                Property.INSTANCE.writeProperties()

                AuthV4Impl.playerInfo = localPlayerInfo
            }
        }

        // Posted on the main thread in every case, with this lookup's result and the conflict
        // player given at construction.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
            listener?.onAuthV4Connect(resultApi, conflictPlayer)
        }
    }
}
