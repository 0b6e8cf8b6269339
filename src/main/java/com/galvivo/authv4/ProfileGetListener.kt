/*
 * Finishes a showProfile call after the own-profile refresh that ProfileWebViewListener requests.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProfileGetListener(
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener
) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        // The getProfile result and profile list are only logged; the caller always gets SUCCESS
        // carrying the web view finish message.
        LoggerImpl.d(AuthV4.TAG, "[showProfile] getProfile me: $result")
        val showProfileResultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, logMsg)
        // The caller is notified from a post to mainLooperHandler rather than from inside this
        // callback.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, showProfileResultAPI.toString())
            listener.onAuthV4ShowProfile(showProfileResultAPI)
        }
    }
}
