/*
 * Finishes sign-out once the provider reports its logout. It clears the in-progress sign flag and
 * then reports a default-constructed ResultAPI in place of the provider's result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class AuthV4SignOutProviderListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignOutListener
) :
    AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        // The flag is cleared before the listener runs, so a sign call made from inside the
        // callback is not blocked.
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onSignOutFinish(ResultAPI(), fApiName, listener)
    }
}
