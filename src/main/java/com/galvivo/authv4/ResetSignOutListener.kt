/*
 * Resets auth state after a sign-out attempt. When the sign-out failed, it first asks every
 * provider to log out and ignores their results. It then runs the same reset in order either way:
 * lifecycle reset, property file deletion, setup flags cleared, IdP list emptied, and a memory
 * reset.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

internal class ResetSignOutListener : AuthV4.AuthV4SignOutListener {

    override fun onAuthV4SignOut(result: ResultAPI) {
        // The logout listener is empty, so provider logout results are never checked, and the
        // reset below does not wait for them.
        if (result.isFailure) {
            AuthV4ProviderAdapter.allLogout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {}
            })
        }

        HiveLifecycle.onReset()
        Property.INSTANCE.deletePropertyFile()
        AuthV4Impl.isSetup = false
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.idpList.clear()
        AuthV4Impl.memoryReset()
    }
}
