/*
 * Forwards a provider login result to AuthV4Impl.onCheckProviderFinish along with the provider's
 * info. A failure is rewritten to the AuthV4ResponseFailCheckProvider code, keeping only its
 * message, while a success passes through unchanged.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class ProviderCheckListener(
  private val provider: AuthV4ProviderAdapter,
  private val fApiName: String,
  private val listener: AuthV4.AuthV4CheckProviderListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
  override fun onProviderLoginListener(result: ResultAPI) {
    if (result.isFailure) {
      AuthV4Impl.onCheckProviderFinish(
        ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckProvider, result.message),
        provider.myProviderInfo, fApiName, listener)
    } else {
      AuthV4Impl.onCheckProviderFinish(result, provider.myProviderInfo, fApiName, listener)
    }
  }
}
