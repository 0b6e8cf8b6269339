/*
 * Signs users in with LINE for the AuthV4 provider layer as one shared adapter object. login first
 * checks the cached state, then on a background thread verifies any stored LINE token and fetches
 * the profile. If that does not succeed, it starts the LINE login activity, whose outcome comes
 * back through onResult, matched by REQUEST_CODE. Both paths fill userToken, myProviderInfo and
 * lineProfile and set isLogIn; getProfile reads these fields and logout clears them. Results are
 * handed to listeners on the main thread.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import java.security.SecureRandom
import java.util.Arrays

/**
 * AuthV4 에서 사용하는 LINE 객체
 */
internal object AuthV4ProviderLine : AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {
    /**
     * Set by a successful token check or login result and cleared by logout. Together with isLogIn
     * it decides whether login can return at once.
     */
    private var lineProfile: LineProfile? = null
    /**
     * Kept because the interactive login finishes later in onResult, which reports to whatever
     * listener login stored here.
     */
    private var loginListener: ProviderLoginListener? = null

    /**
     * Read from the provider config on first access and blank when the key is absent. The first
     * read also copies the value into providerAppId.
     */
    val CHANNEL_ID: String by lazy {
        val channelId = providerJsonObject.optString(KEY_channelId, "")
        myProviderInfo.providerAppId = channelId
        channelId
    }
    /**
     * Built lazily, so the context and channel ID are only read when a LINE call is first made.
     */
    private val lineApiClient: LineApiClient by lazy {
        LineApiClientBuilder(Configuration.context, CHANNEL_ID)
            .build()
    }
    /**
     * nextInt(65500) yields 0 to 65499, which fits the 16-bit request-code range. The value stays
     * fixed for the process, so onResult can pick out the LINE result.
     */
    private val REQUEST_CODE: Int by lazy {
        SecureRandom().nextInt(65500).let { if(it < 0) -it else it }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider Line] getFriends() - not supported.")
        // Always answers NOT_SUPPORTED with a null friend list.
        getMainThreadHandler().post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider Line] getFriends() - not supported."), null)
        }
    }

    override fun getProfile() = getProfile(null)
    /**
     * Copies the display name and picture URL from the cached profile before the base class runs.
     * With no profile, the name becomes an empty string and the image null.
     */
    override fun getProfile(listenerGetProfile: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider ${idpType}] getProfile.")
        userName = lineProfile?.displayName ?: ""
        userProfileImage = lineProfile?.pictureUrl?.toString()
        super.getProfile(listenerGetProfile)
    }

    /**
     * A blank channel ID makes login stop early with AuthV4ProviderMissingKey.
     */
    override val isProvisionalKey: Boolean get() = CHANNEL_ID.isNotBlank()

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - channel_id : " + CHANNEL_ID)
        loginListener = listener
        // Both the flag and a cached profile are needed, so after a restart the stored token is
        // checked again.
        if (isLogIn && lineProfile != null) { // 이미 로그인 되어 있을 경우에는 로그인을 시도하지 않는다.
            toMainThread(ResultAPI(), listener)
            loginListener = null
            return
        }

        if (!isProvisionalKey) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            loginListener = null
            return
        }

        // The LINE client calls block on the network, so they run off the caller's thread.
        Thread {
            try {
                // The interactive login is skipped only when both the token check and the profile
                // fetch return SUCCESS.
                val refreshTokenResponse = lineApiClient.verifyToken()
                var isNotExpiredToken = false
                if (refreshTokenResponse.responseCode == LineApiResponseCode.SUCCESS) {
                    val profileResponse = lineApiClient.profile
                    if (profileResponse.responseCode == LineApiResponseCode.SUCCESS) {
                        userToken = refreshTokenResponse.responseData.accessToken.tokenString
                        myProviderInfo.providerUserId  = profileResponse.responseData.userId
                        myProviderInfo.providerAppId  = CHANNEL_ID
                        lineProfile = profileResponse.responseData
                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                        isNotExpiredToken = true
                        isLogIn = true
                    }
                }

                if (isNotExpiredToken) {
                    toMainThread(ResultAPI(), listener)
                    loginListener = null
                } else {
                    // Asks for the profile scope with an aggressive bot prompt. loginListener
                    // stays set so onResult can answer it.
                    val intent: Intent = LineLoginApi.getLoginIntent(HiveActivity.recentActivity, CHANNEL_ID, LineAuthenticationParams.Builder().botPrompt(LineAuthenticationParams.BotPrompt.aggressive).scopes(Arrays.asList(Scope.PROFILE)).build())
                    HiveActivity.recentActivity.startActivityForResult(intent, REQUEST_CODE)
                }
            } catch (ex: Exception) {
                // Any exception, including one thrown while starting the activity, is reported as
                // RESPONSE_FAIL with AuthV4LineInvalidParam.
                val errorMsg = "[Provider Line] login failed - $ex"
                LoggerImpl.w(AuthV4.TAG, errorMsg)
                val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineInvalidParam, errorMsg)
                toMainThread(result, listener)
                loginListener = null
            }
        }.start()
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Line logout.")
        Thread {
            try {
                lineApiClient.logout()
            } catch (ex: Exception) {
                // Failure is ignored; the local login state is cleared regardless.
            }
            // Local state is cleared after the remote attempt whatever its outcome, so the
            // listener always gets success.
            userToken = null
            myProviderInfo.providerUserId = ""
            lineProfile = null
            isLogIn = false
            toMainThread(ResultAPI(), listener)
        }.start()
    }

    /**
     * bRemoveProviderAlso has no effect here.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) = logout(logoutListener)
    override fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            // Login flow
            val result = LineLoginApi.getLoginResultFromIntent(data)
            LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - ResponseCode : ${result.responseCode}")
            // SUCCESS gives success, CANCEL gives CANCELED, NETWORK_ERROR gives NETWORK, and every
            // other code gives RESPONSE_FAIL with the code in the message.
            val aResult: ResultAPI = when (result.responseCode) {
                LineApiResponseCode.SUCCESS -> {
                    // If the credential or profile is missing, the token can become null and the
                    // cached profile stays as it was, while isLogIn is still set.
                    userToken = result.lineCredential?.accessToken?.tokenString
                    result.lineProfile?.apply {
                        myProviderInfo.providerUserId  = userId
                        myProviderInfo.providerAppId  = CHANNEL_ID
                        lineProfile = this
                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $this")
                    }
                    isLogIn = true
                    ResultAPI()
                }
                LineApiResponseCode.CANCEL -> {
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel, "LINE Login Canceled by user.")
                }
                LineApiResponseCode.NETWORK_ERROR -> {
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4LineNetworkError, "LINE login failed because the SDK could not connect to the LINE Platform.") // Network error.
                }
                else -> { // Login failed.
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineResponseError, "LINE Login canceled due to other error. - ${result.responseCode}")
                }
            }
            toMainThread(aResult, loginListener)
        } else {
            // Results for other request codes go to the base adapter.
            super.onResult(requestCode, responseCode, data)
        }
    }

    /**
     * Key in providerJsonObject under which the channel ID is stored.
     */
    private const val KEY_channelId: String = "@channelId"
}
