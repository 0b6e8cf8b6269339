/*
 * Twitter provider stub. login, the one-argument logout, getProfile and getFriends each report a
 * NOT_SUPPORTED result with AuthV4NotSupportedProviderType, either through toMainThread or through
 * a task posted on the main-thread handler. No provider state is read or changed, so every call
 * gives the same answer whatever order the calls come in.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal object AuthV4ProviderTwitter : AuthV4ProviderAdapter(AuthV4.ProviderType.TWITTER) {

    override val isProvisionalKey: Boolean get() = true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Twitter is not supported provider.")
        toMainThread(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Twitter is not supported provider."),
                loginListener = listener
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Twitter is not supported provider.")
        toMainThread(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Twitter is not supported provider."),
                logoutListener = listener
        )
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {}

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Twitter is not supported provider.")
        getMainThreadHandler().post {
            // A null listener, as passed by the no-argument getProfile, turns the posted task into
            // a no-op.
            listener?.onProviderGetProfileListener(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Twitter is not supported provider.")
            )
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Twitter is not supported provider.")
        getMainThreadHandler().post {
            // The friend list is null rather than empty, so listeners must handle null.
            listener.onProviderFriendsListener(
                result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Twitter is not supported provider."),
                providerUserIdList = null
            )
        }
    }
}
