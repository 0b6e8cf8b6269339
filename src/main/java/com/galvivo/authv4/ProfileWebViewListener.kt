/*
 * Reacts to the end of the profile web view and reports to the showProfile caller. A load error
 * reports a NETWORK result with the error details; a normal finish reports success, but when
 * targetPlayerId matches playerInfo's own id it first re-fetches that profile through getProfile
 * and lets ProfileGetListener report. Both paths finish the hosting activity, and every caller
 * callback is posted to mainLooperHandler.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProfileWebViewListener(
    private val playerInfo: AuthV4.PlayerInfo,
    private val targetPlayerId: Long,
    private val activity: Activity,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener
) : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        val showProfileWebViewErrorMsg =
            "[showProfile] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
        LoggerImpl.dL(AuthV4.TAG, showProfileWebViewErrorMsg)
        // The remote log line stops at the label failingURL and carries no URL value.
        LoggerImpl.dR(AuthV4.TAG, "[showProfile] webView Error : errorCode : $errorCode decsription : $description failingURL")
        val showProfileResultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, showProfileWebViewErrorMsg)
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, showProfileResultAPI.toString())
            listener.onAuthV4ShowProfile(showProfileResultAPI)
        }
        activity.finish()
    }

    override fun onWebViewFinish(select: String?) {
        val webViewFinishMsg = "[showProfile] webView finish: $select"
        LoggerImpl.d(AuthV4.TAG, webViewFinishMsg)
        // For example, playerInfo.playerId 42 with targetPlayerId 42 triggers getProfile for [42],
        // while a target of 7 reports success at once.
        if (playerInfo.playerId == targetPlayerId) {
            AuthV4Impl.getProfile(arrayListOf(targetPlayerId),
                ProfileGetListener(webViewFinishMsg, fApiName, listener)
            )
        } else {
            val showProfileResultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, webViewFinishMsg)
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, showProfileResultAPI.toString())
                listener.onAuthV4ShowProfile(showProfileResultAPI)
            }
        }
        activity.finish()
    }
}
