/*
 * Handles a profile lookup result. On success it finds the entry whose player id matches the local
 * player and copies in its name and image URL. It saves and publishes the updated player only if
 * serialization returns non-null. The listener is then called on the main looper with the original
 * result and list, whether or not a match was found.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class ProfileCallback(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4GetProfileListener
) : (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit {
    override fun invoke(result: ResultAPI, profileList: ArrayList<AuthV4.ProfileInfo>?) {
        if (result.isSuccess && profileList != null) {
            for (info in profileList) {
                if (localPlayerInfo.playerId == info.playerId) {
                    localPlayerInfo.playerName = info.playerName
                    localPlayerInfo.playerImageUrl = info.playerImageUrl
                    val playerInfo = localPlayerInfo

                    val serialized = localPlayerInfo.serialize()
                    if (serialized != null) {
                        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, serialized)
                        Property.INSTANCE.writeProperties()
                        AuthV4Impl.playerInfo = playerInfo
                    }

                    // Only the first matching entry is applied.
                    break
                }
            }
        }

        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4GetProfile(result, profileList)
        }
    }
}
