/*
 * Weibo provider stub. login, both logout overloads, getProfile and getFriends report
 * NOT_SUPPORTED with AuthV4NotSupportedProviderType to any listener given, on the main thread,
 * either through toMainThread or through a posted handler task. No provider state is touched, so
 * the calls have no ordering requirements.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal object AuthV4ProviderWeibo : AuthV4ProviderAdapter(AuthV4.ProviderType.WEIBO) {

    override val isProvisionalKey: Boolean get() = true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Weibo is not supported provider.")
        toMainThread(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Weibo is not supported provider."),
                loginListener = listener
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Weibo is not supported provider.")
        toMainThread(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Weibo is not supported provider."),
                logoutListener = listener
        )
    }

    /**
     * The flag is ignored; the call forwards to the one-argument logout, so the listener still
     * receives NOT_SUPPORTED.
     */
    override fun logout(logoutLstener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutLstener)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Weibo is not supported provider.")
        // Because the null check comes before posting, the no-argument getProfile posts nothing to
        // the main thread at all.
        if (listener != null) {
            getMainThreadHandler().post {
                listener.onProviderGetProfileListener(
                    result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Weibo is not supported provider.")
                )
            }
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Weibo is not supported provider.")
        getMainThreadHandler().post {
            // providerUserIdList is null rather than an empty list, so listeners must handle null.
            listener.onProviderFriendsListener(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Weibo is not supported provider."),
                providerUserIdList = null
            )
        }
    }
}
