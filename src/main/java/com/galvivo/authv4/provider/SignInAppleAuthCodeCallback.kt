/*
 * Adapts a (ResultAPI) -> Unit callback into a ProviderLoginListener call: each result it receives
 * is logged and passed as is to AuthV4ProviderAdapter.toMainThread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class SignInAppleAuthCodeCallback(private val listener: AuthV4ProviderAdapter.ProviderLoginListener): (ResultAPI) -> Unit {
    /**
     * receive user auth Code.
     */
    override fun invoke(result: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] Login, receive auth code")
        AuthV4ProviderAdapter.toMainThread(result, listener)
    }
}
