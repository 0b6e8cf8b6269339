/*
 * Bridges a provider login result into the connect flow. On success it continues with
 * AuthV4Impl.internalConnect for the stored player and provider. On failure it clears the
 * in-progress sign flag and finishes the connect with no player info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class ConnectListener(
  private val localPlayerInfo: AuthV4.PlayerInfo,
  private val provider: AuthV4ProviderAdapter,
  private val fApiName: String,
  private val listener: AuthV4.AuthV4ConnectListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
  override fun onProviderLoginListener(result: ResultAPI) {
    if (result.isSuccess) {
      AuthV4Impl.internalConnect(localPlayerInfo, provider, fApiName, listener)
    } else {
      AuthV4Impl.isInProgressSign = false
      val api = ResultAPI(result.errorCode, result.code, result.message)
      AuthV4Impl.onConnectFinish(api, null, fApiName, listener)
    }
  }
}
