/*
 * Runs after a provider profile fetch. If the provider is no longer logged in, it logs a warning
 * and returns the fetch result directly to the callback. Otherwise it uploads the provider's image
 * and name with the player info, and the same callback receives the upload result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class AuthV4UploadProfileListener(
    private val provider: AuthV4ProviderAdapter,
    private val playerInfo: AuthV4.PlayerInfo,
    private val callback: (ResultAPI) -> Unit
) : AuthV4ProviderAdapter.ProviderGetProfileListener {
    override fun onProviderGetProfileListener(result: ResultAPI) {
        if (!provider.isLogIn) {
            LoggerImpl.w("[${provider.idpType}] uploadProfile ignored: $result")
            callback(result)

        } else {
            // A null image or user name is sent as an empty string, and
            // AuthV4UploadProfileResultListener hands the upload outcome back to this callback.
            AuthV4Network.ProfileApi.upload(
                playerInfo,
                provider.idpType.getValue(),
                provider.userProfileImage ?: "",
                provider.userName ?: "",
                AuthV4UploadProfileResultListener(
                    provider,
                    callback
                )
            )
        }
    }
}
