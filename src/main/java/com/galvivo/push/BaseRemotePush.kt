/*
 * Base type for one remote push provider: it keeps the account, enable and token-retry flags and
 * forwards Activity lifecycle and login changes into token registration on the server. initialize
 * stores a cached account that registerToken sends until onLogin or onLogout clears it. A failed
 * or unsent token request sets isRequireSendToken, and the next onStart retries with the "resume"
 * reason. The companion object is a registry that subclasses fill through setExtensionRemotePush
 * and callers read through getInstance.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle

abstract class BaseRemotePush protected constructor(
    val context: Context,
    /** 대응되는 Push Type */
    val remotePushType: PushImpl.RemotePushType
) {
    var isInitializedPush: Boolean = false
    var isRequireSendToken: Boolean = false

    var packageName: String? = null

    /** push 가능 여부 */
    var isEnablePush: Boolean = true
    /**
     * Set to the constructor's context at init, but kept separately as a var so it can later be
     * replaced.
     */
    var baseRemotePushContext: Context
    private var cachedAccount: HiveLifecycle.HiveAccount? = null

    init {
        baseRemotePushContext = context
    }

    /**
     * Returns true only when Class.forName finds className. Any Exception, such as a missing
     * class, is logged and gives false.
     */
    protected fun checkForAvailability(className: String): Boolean {
        var available = false
        try {
            LoggerImpl.d(
                Push.TAG,
                StringBuilder().append("checkIfServiceAvailable").append(" of <").append(className).append(">").toString()
            )
            Class.forName(className)
            Log.d("Push", "checkIfServiceAvailable true : $className")
            available = true
        } catch (e: Exception) {
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable return false")
            Log.d("Push", "checkIfServiceAvailable false : $className")
        }
        return available
    }

    /**
     * The account stored here is what registerToken sends until onLogin or onLogout clears it.
     */
    open fun initialize(userSenderIDs: Array<String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        this.cachedAccount = cachedAccount
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    }

    open fun onNewIntent(activity: Activity, intent: Intent?) {
    }

    /**
     * Retries a token upload that failed or could not be sent earlier, using "resume" as the
     * reason.
     */
    open fun onStart(activity: Activity) {
        if (isRequireSendToken)
            registerToken(null, "resume")
    }

    open fun onResume(activity: Activity) {
    }

    open fun onPause(activity: Activity) {
    }

    open fun onStop(activity: Activity) {
    }

    open fun onDestroy() {
    }

    open fun onLogin() {
        // Clearing the cached account first means the login registration sends no stale account.
        cachedAccount = null
        registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        registerToken(null, "logout")
    }

    /**
     * Client 의 push token 이 변경이 있을 때, 서버로 전달하여 저장함
     */
    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        LoggerImpl.dL(
            Push.TAG, """
            [PushImpl::registerToken]
            remotePush     : $remotePush
            remotePushType : $remotePushType
            logMessage     : $logMessage
            
        """.trimIndent()
        )

        // Taken before the request so the asynchronous callback logs the name of the API that
        // started it.
        val apiName = LoggerImpl.getCallMethodName(2)
        // Under the age gate this returns early with no request sent, and isRequireSendToken stays
        // as it was.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.")
            return
        }

        val apiResult = PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) { result ->
            isRequireSendToken = !result.response.isSuccess()
            LoggerImpl.apiCallbackLog(Push.TAG, apiName, "${result.response.result}")
        }

        // The result returned by tokens sets the retry flag straight away, and the callback sets
        // it again from the server response. A false result therefore makes onStart retry.
        isRequireSendToken = !apiResult
    }

    companion object {
        /**
         * Holds one provider per push type, and a later registration for the same type replaces
         * the earlier one.
         */
        private val externalBaseRemotePushMap: HashMap<PushImpl.RemotePushType, BaseRemotePush> = HashMap()

        fun getInstance(remotePushType: PushImpl.RemotePushType): BaseRemotePush? {
            return when (remotePushType) {
                // Only FCM and FA2U are looked up here. Any other type gives null even if an entry
                // for it was registered.
                PushImpl.RemotePushType.FCM, PushImpl.RemotePushType.FA2U -> externalBaseRemotePushMap[remotePushType]
                else -> null
            }
        }

        fun setExtensionRemotePush(remotePushType: PushImpl.RemotePushType, remotePush: BaseRemotePush) {
            externalBaseRemotePushMap[remotePushType] = remotePush
        }
    }
}
