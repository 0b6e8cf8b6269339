/*
 * Answers login, single-argument logout, friends and profile requests for Apple with a
 * NOT_SUPPORTED result carrying AuthV4NotSupportedProviderType. Each of these logs a warning first
 * and delivers the result on the main thread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object AuthV4ProviderApple : AuthV4ProviderAdapter(AuthV4.ProviderType.APPLE) {

    override val isProvisionalKey: Boolean get() {
        return true
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Apple is not supported provider.")
        // toMainThread delivers the failure to the listener, so callers get the unsupported result
        // through the normal callback and no exception is thrown.
        toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Apple is not supported provider."), listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Apple is not supported provider.")
        toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Apple is not supported provider."), listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Apple is not supported provider.")
        // Posted to the main thread handler with a null friend list, since there are no friends to
        // return.
        getMainThreadHandler().post { listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Apple is not supported provider."), null) }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Apple is not supported provider.")
        // The safe call lets a null listener through, as the no-argument getProfile passes; in
        // that case only the warning has any effect.
        getMainThreadHandler().post { listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProfile] Apple is not supported provider.")) }
    }
}
