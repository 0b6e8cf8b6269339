/*
 * Finishes a conflict resolution when the conflicting provider reports its logout. It clears the
 * stored conflict player and the in-progress sign flag, then reports success to the caller's
 * listener on the main thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android

internal class ResolveConflictLogoutListener(
    private val conflictProviderType: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ResolveConflictListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {

    /**
     * The logout result is only logged. The listener gets a Success result whose message is built
     * from the provider type, even when the logout failed.
     */
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "[resolveConflict] " + conflictProviderType + " logout: " + result)
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.isInProgressSign = false

        val msg = "[resolveConflict] " + conflictProviderType + " Success"
        LoggerImpl.w(AuthV4.TAG, msg)
        val api = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg)
        // Both the callback log and the listener call are posted to the main thread, so they run
        // after this method returns when it is called off the main thread.
        Android.runOnMainThread(Runnable {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
            listener.onAuthV4ResolveConflict(api)
        })
    }
}
