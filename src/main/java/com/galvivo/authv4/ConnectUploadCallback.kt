/*
 * Finishes a successful connect after the profile upload: it clears the in-progress flag and
 * reports the connect result it was built with, so the upload's own result never reaches the
 * listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class ConnectUploadCallback(
    private val resultApi: ResultAPI,
    private val conflictPlayerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onConnectFinish(resultApi, conflictPlayerInfo, fApiName, listener)
    }
}
