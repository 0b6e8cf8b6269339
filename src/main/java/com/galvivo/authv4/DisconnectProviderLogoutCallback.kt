/*
 * Completes a disconnect after the provider logout: it clears the in-progress flag and reports the
 * disconnect result it was given, so a failed logout does not change what the listener receives.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class DisconnectProviderLogoutCallback(
    private val resultApi: ResultAPI,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(resultApi, fApiName, listener)
    }
}
