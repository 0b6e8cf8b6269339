/*
 * Manages push notifications for the SDK. On first access, this singleton builds a list of remote
 * push providers: FCM, plus either FA2U or ADM depending on the build. It forwards Activity
 * lifecycle, login and token-refresh events to every provider in that list. Push preferences
 * (agreement flags, use/sound/vibration switches, foreground-display flags and registration ids)
 * are kept as strings in Property.INSTANCE. Most public entry points first refuse while the
 * under-13 age gate is on, then refuse unless AuthImpl is initialized or AuthV4Impl is set up.
 * Local push calls run on a background coroutine scope and go to
 * LocalPushProviderAdapter.instance.
 */
package com.galvivo.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.prilerex.hivecore.Product
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.adm.ADM
import com.galvivo.push.local.provider.LocalPushProviderAdapter
import com.galvivo.standalone.HiveLifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Kotlin runs the init block on first access to this object. Configuration.context must already be
 * set by then, because the non-Facebook-cloud branch reads it to build ADM.
 */
object PushImpl {

    /**
     * Within this object it is only assigned, through setC2SPushCallback.
     */
    var c2sPushCallback: PushCallback? = null
    /**
     * With a SupervisorJob, a failing local-push coroutine does not cancel the scope, so later
     * launches still run.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Dispatchers.Default lets the local-push entry points return at once. Listener callbacks made
     * inside these coroutines therefore arrive on a background thread, not the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * Fallback sender IDs: initialize uses these only when its own argument is null.
     */
    var senderIDsList: Array<String>? = null
    /**
     * Fan-out loops visit providers in insertion order: FCM first, then FA2U or ADM.
     */
    var remotePushList: ArrayList<BaseRemotePush> = arrayListOf()

    init {
        // getInstance returns a nullable provider, and the provider is added only when non-null.
        // The list can therefore be shorter than two.
        var fcm: BaseRemotePush? = BaseRemotePush.getInstance(RemotePushType.FCM)
        fcm?.let {
            remotePushList.add(it)
        }

        // Facebook cloud builds register FA2U instead of ADM; the list never holds both.
        if (Product.isFacebookCloudBuild()) {
            var fa2u: BaseRemotePush? = BaseRemotePush.getInstance(RemotePushType.FA2U)
            fa2u?.let {
                remotePushList.add(it)
            }
        } else {
            var adm: BaseRemotePush? = ADM(Configuration.context.applicationContext, RemotePushType.ADM)
            adm?.let {
                remotePushList.add(it)
            }
        }
    }

    enum class RemotePushType {
        FCM,
        ADM,
        FA2U
    }

    enum class LocalPushType {
        ANDROID_DEFAULT,
        FACEBOOK_APP2USER
    }

    /**
     * Callers may pass any of these four codes, but setPush/setSound/setVib store only "0" or "1".
     * The getters rewrite a stored "2" to "0" and any other unknown value to "1".
     */
    enum class UsePushType(val value: Int) {
        USE_FALSE(0),
        USE_TRUE(1),
        USE_FALSE_FROM_C2S(2),
        USE_TRUE_FROM_C2S(3)
    }

    enum class RemotePushInfoType {
        Notice,
        Night
    }

    /**
     * The interface type that sendPushCallback hands to PushConfig.sendReceivedPushWithCallback.
     */
    interface PushCallback {
        fun onReceivedGCMPush(pushID: Int, remainPushCallback: Int)
        fun onReceivedLocalPush(pushID: Int, remainPushCallback: Int)
    }

    /**
     * Delegates to PushConfig unchanged; a null callback is passed through as-is.
     */
    fun sendPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[sendPushCallback]")
        PushConfig.sendReceivedPushWithCallback(pushCallback)
    }

    fun setC2SPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[setC2SPushCallback]")
        c2sPushCallback = pushCallback
    }

    fun setSenderIDs(userSenderIDs: Array<String>?) {
        LoggerImpl.i(Push.TAG, "[setSenderIDs]")
        senderIDsList =  userSenderIDs
    }

    /**
     * A non-null userSenderIDs wins over senderIDsList. For example, after
     * setSenderIDs(arrayOf("a")), initialize(null, acct) gives each provider ["a"]. Providers are
     * initialized only once migration calls back, which can happen after a network round trip.
     */
    fun initialize(userSenderIDs: Array<String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        LoggerImpl.dL(Push.TAG, ("[PushImpl::initialize] cachedAccount : $cachedAccount"))
        // Captured before migration, so the success log still names the API caller when it runs
        // later inside the migration callback.
        val apicallbackLog = LoggerImpl.getCallMethodName(deep = 2)
        migration(cachedAccount) {
            for (remotePush in remotePushList) {
                remotePush.initialize(userSenderIDs ?: senderIDsList, cachedAccount)
            }
            LoggerImpl.apiCallbackLog(Push.TAG, apicallbackLog, "Success")
        }
    }

    /**
     * Error paths call the listener synchronously on the caller's thread. The success result is
     * posted to the main looper instead. Called from the main thread, the token-registration loop
     * below therefore runs before the listener sees the stored agreement flags.
     */
    fun getRemotePush(listener: Push.RemotePushListener?) {
        val apiCallback = LoggerImpl.getCallMethodName(deep = 2)

        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            val message = "[getRemotePush] Push can't use because of age gate under 13 rule."
            LoggerImpl.i(Push.TAG, message)

            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, message)
            LoggerImpl.apiCallbackLog(Push.TAG, apiCallback, result.toString())
            listener?.onPushToken(result, null)
            return
        }

        // Either auth generation counts: only when neither AuthImpl is initialized nor AuthV4Impl
        // is set up is the call rejected.
        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
            val message = "[getRemotePush] Need to initialize or setup the SDK first."
            LoggerImpl.i(Push.TAG, message)
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")
            LoggerImpl.apiCallbackLog(Push.TAG, apiCallback, result.toString())
            listener?.onPushToken(result, null)
            return
        }

        // A missing key reads as "false". toBoolean is true only for "true" in any letter case, so
        // any other stored text counts as not agreed.
        val isAgreeNotice: Boolean = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
        val isAgreeNight: Boolean = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()

        val remotePushSetting = Push.RemotePush(isAgreeNotice, isAgreeNight)
        LoggerImpl.apiCallbackLog(Push.TAG, apiCallback, ResultAPI().toString())

        Handler(Looper.getMainLooper()).post {
            listener?.onPushToken(ResultAPI(), remotePushSetting)
        }

        // Only providers that report isRequireSendToken re-register here. The null settings
        // argument leaves the agreement flags to whatever the provider already holds.
        for (remotePush in remotePushList) {
            if (remotePush.isRequireSendToken) {
                remotePush.registerToken(null, "getPush")
            }
        }
    }

    /**
     * Synchronous variant: it returns false on either gate failure, so a false result does not by
     * itself mean the user declined.
     */
    fun getRemotePush(infoType: RemotePushInfoType): Boolean {
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            val message = "[getRemotePush] Push can't use because of age gate under 13 rule."
            LoggerImpl.i(Push.TAG, message)
            return false
        }

        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
            val message = "[getRemotePush] Need to initialize or setup the SDK first."
            LoggerImpl.i(Push.TAG, message)
            return false
        }

        // Registration is triggered before the flag is read; the return value reflects storage,
        // not the outcome of this registration.
        for (remotePush in remotePushList) {
            if (remotePush.isRequireSendToken) {
                remotePush.registerToken(null, "getPush")
            }
        }

        // The when is exhaustive over the enum, so each info type maps to exactly one stored
        // agreement key.
        val propertyKey = when (infoType) {
            RemotePushInfoType.Notice ->  PushKeys.IS_AGREE_NOTICE
            RemotePushInfoType.Night -> PushKeys.IS_AGREE_NIGHT
        }

        return Property.INSTANCE.getValue(propertyKey,"false").toBoolean()
    }

    /**
     * The listener is optional. In every failure branch the callback log is written only when a
     * listener exists, and success is reported synchronously after the settings are stored.
     */
    fun setRemotePush(remotePush: Push.RemotePush?, listener: Push.RemotePushListener?) {
        var apiCallback = LoggerImpl.getCallMethodName(deep = 2)

        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            val message = "[setRemotePush] Push can't use because of age gate under 13 rule."
            LoggerImpl.i(Push.TAG, message)

            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, message)
            listener?.let {
                LoggerImpl.apiCallbackLog(Push.TAG, apiCallback, result.toString())
                it.onPushToken(result, null)
            }
            return
        }

        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
            val message = "[setRemotePush] Need to initialize or setup the SDK first."
            LoggerImpl.i(Push.TAG, message)
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")
            listener?.let {
                LoggerImpl.apiCallbackLog(Push.TAG, apiCallback, result.toString())
                it.onPushToken(result, null)
            }
            return
        }

        if (remotePush == null) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] No pushToken")

            // The null remotePush is echoed back with the INVALID_PARAM result rather than a
            // replacement object.
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamRemotePush, "Invalid Param (RemotePush)")
            listener?.let {
                LoggerImpl.apiCallbackLog(Push.TAG, apiCallback, result.toString())
                it.onPushToken(result, remotePush)
            }
            return
        }

        // Storage and token registration happen before the listener is called, so the listener
        // sees already-persisted flags.
        innerSetRemotePush(remotePush, "setPush")

        listener?.let {
            it.onPushToken(ResultAPI(), remotePush)
        }
    }

    /**
     * Writes both flags as "true"/"false", persists them, and then sends the settings to every
     * provider. Unlike getRemotePush, it does not filter by isRequireSendToken. A null argument is
     * a no-op.
     */
    private fun innerSetRemotePush(remotePush: Push.RemotePush?, log: String) {
        if (remotePush == null) {
            return
        }

        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE,if (remotePush.isAgreeNotice) "true" else "false")
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT,if (remotePush.isAgreeNight) "true" else "false")

        Property.INSTANCE.writeProperties()

        for (push in remotePushList) {
            push.registerToken(remotePush, log)
        }
    }

    /**
     * Applies the settings only when the agreement UI was shown or no notice flag has been stored
     * yet. For example, showed=false with a stored "true" leaves storage untouched, while
     * showed=false on a fresh install stores and registers.
     */
    fun onAgreement(showed: Boolean, remotePush: Push.RemotePush?) {
        LoggerImpl.i(Push.TAG, "[onAgreement] showed : $showed, remotePush : $remotePush")
        if (remotePush == null) {
            return
        }

        // "notFoundKey" is a sentinel default used to tell a missing key apart from a stored
        // "true"/"false".
        val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "notFoundKey")
        if (showed || (isAgreeNotice == "notFoundKey")) {
            innerSetRemotePush(remotePush, "agreement")
        }
    }

    /**
     * Returns immediately; checks and delegation run on the Default dispatcher. On success, the
     * result reaches the listener through LocalPushProviderAdapter, not from here.
     */
    fun registerLocalPush(localPush: Push.LocalPush?, listener: Push.LocalPushListener?) {
        scope.launch {
            val apicallbackLog = LoggerImpl.getCallMethodName(deep = 2)
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                val message = "[registerLocalPush] Push can't use because of age gate under 13 rule."
                LoggerImpl.i(Push.TAG, message)

                val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, message)
                LoggerImpl.apiCallbackLog(Push.TAG, apicallbackLog, result.toString())
                listener?.onRegisterLocalPush(result, null)

                return@launch
            }

            // Unlike the other failure branches, this one writes no callback log.
            if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
                val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")

                listener?.onRegisterLocalPush(result, null)
                return@launch
            }
            // The null check comes after both gates, so an uninitialized SDK reports
            // PushNotInitialized even when localPush is also null.
            if (localPush == null) {
                LoggerImpl.i(Push.TAG, "No LocalPush Data")

                val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data")
                LoggerImpl.apiCallbackLog(Push.TAG, apicallbackLog, result.toString())
                listener?.onRegisterLocalPush(result, null)
                return@launch
            }
            LocalPushProviderAdapter.instance.registerLocalPush(localPush, listener)
            LoggerImpl.apiCallbackLog(Push.TAG, apicallbackLog, ResultAPI().toString())
        }
    }

    /**
     * Only the age gate is checked here; there is no initialization check and no listener, so
     * callers get no result.
     */
    fun unregisterLocalPush(noticeID: Int) {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPush]")
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                val message = "[unregisterLocalPush] Push can't use because of age gate under 13 rule."
                LoggerImpl.i(Push.TAG, message)
                return@launch
            }
            LocalPushProviderAdapter.instance.unregisterLocalPush(noticeID)
        }
    }

    /**
     * Same gate and threading as unregisterLocalPush, but the whole ID list goes to the adapter in
     * one call.
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>) {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPushs]")
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                val message = "[unregisterLocalPushs] Push can't use because of age gate under 13 rule."
                LoggerImpl.i(Push.TAG, message)
                return@launch
            }
            LocalPushProviderAdapter.instance.unregisterLocalPushes(noticeIDs)
        }
    }

    /**
     * Same gate and threading as unregisterLocalPush, clearing every local push through the
     * adapter.
     */
    fun unregisterAllLocalPush() {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush]")
            if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                val message = "[unregisterAllLocalPush] Push can't use because of age gate under 13 rule."
                LoggerImpl.i(Push.TAG, message)
                return@launch
            }
            LocalPushProviderAdapter.instance.unregisterAllLocalPush()
        }
    }

    /**
     * Returns only the FCM id, or null when it has not been stored; getRegisterdId covers the
     * other providers.
     */
    fun getRegistrationId() : String? {
        LoggerImpl.i(Push.TAG, "[getRegistrationId]")
        return Property.INSTANCE.getValue(PushKeys.REGID_FCM)
    }

    /**
     * A missing or empty value reads as 1 without writing anything. For example, "2" is rewritten
     * to "0" and returns 0, while "3" or "abc" is rewritten to "1" and returns 1. Reads can
     * therefore write to storage.
     */
    fun getPush(): Int {
        LoggerImpl.i(Push.TAG, "[getPush]")
        val getUsePush = Property.INSTANCE.getValue(PushKeys.USE_PUSH)
        val result = when {
            getUsePush.isNullOrEmpty() -> {
                UsePushType.USE_TRUE.value
            }
            "0" == getUsePush -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 0")
                UsePushType.USE_FALSE.value
            }
            "1" == getUsePush -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 1")
                UsePushType.USE_TRUE.value
            }
            "2" == getUsePush -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_FALSE.value
            }
            else -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 1 (convert other to 1)")
                Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_TRUE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_TRUE.value
            }
        }
        return result
    }

    /**
     * 0 and 2 store "0"; every other integer (1, 3, -5 …) stores "1".
     */
    fun setPush(push: Int) {
        LoggerImpl.i(Push.TAG, "[setPush] set value : $push")
        val setPush = if (push == UsePushType.USE_FALSE.value || push == UsePushType.USE_FALSE_FROM_C2S.value) {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 0")
            UsePushType.USE_FALSE
        } else {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 1")
            UsePushType.USE_TRUE
        }
        Property.INSTANCE.setValue(PushKeys.USE_PUSH, setPush.value.toString())

        Property.INSTANCE.writeProperties()
    }

    /**
     * Same normalization as getPush, applied to the sound switch.
     */
    fun getSound(): Int {
        LoggerImpl.i(Push.TAG, "[getSound]")

        val getUseSound = Property.INSTANCE.getValue(PushKeys.USE_SOUND)
        val result = when {
            getUseSound.isNullOrEmpty() -> {
                UsePushType.USE_TRUE.value
            }
            "0" == getUseSound -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 0")
                UsePushType.USE_FALSE.value
            }
            "1" == getUseSound -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 1")
                UsePushType.USE_TRUE.value
            }
            "2" == getUseSound -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_FALSE.value
            }
            else -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 1 (convert other to 1)")
                Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_TRUE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_TRUE.value
            }
        }
        return result
    }

    /**
     * Same mapping as setPush: 0 or 2 stores "0", anything else stores "1".
     */
    fun setSound(sound: Int) {
        LoggerImpl.i(Push.TAG, "[setSound] set value : $sound")

        val setSound = if (sound == UsePushType.USE_FALSE.value || sound == UsePushType.USE_FALSE_FROM_C2S.value) {
            UsePushType.USE_FALSE
        } else {
            UsePushType.USE_TRUE
        }
        Property.INSTANCE.setValue(PushKeys.USE_SOUND, setSound.value.toString())

        Property.INSTANCE.writeProperties()
    }

    /**
     * Same normalization as getPush, applied to the vibration switch.
     */
    fun getVib(): Int {
        LoggerImpl.i(Push.TAG, "[getVib]")

        val getUseVib = Property.INSTANCE.getValue(PushKeys.USE_VIB)
        val result = when {
            getUseVib.isNullOrEmpty() -> {
                UsePushType.USE_TRUE.value
            }
            "0" == getUseVib -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 0")
                UsePushType.USE_FALSE.value
            }
            "1" == getUseVib -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 1")
                UsePushType.USE_TRUE.value
            }
            "2" == getUseVib -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_FALSE.value
            }
            else -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 1 (convert other to 1)")
                Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_TRUE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_TRUE.value
            }
        }
        return result
    }

    /**
     * Same mapping as setPush, applied to the vibration switch.
     */
    fun setVib(vib: Int) {
        LoggerImpl.i(Push.TAG, "[setVib] set value : $vib")

        val setVib = if (vib == UsePushType.USE_FALSE.value || vib == UsePushType.USE_FALSE_FROM_C2S.value) {
            UsePushType.USE_FALSE
        } else {
            UsePushType.USE_TRUE
        }
        Property.INSTANCE.setValue(PushKeys.USE_VIB, setVib.value.toString())

        Property.INSTANCE.writeProperties()
    }

    /**
     * A missing key defaults to "true", so both foreground flags start enabled. The listener is
     * called synchronously on the caller's thread.
     */
    fun getForegroundPush(listener: Push.PushSettingListener?) {
        val apiCallbackLog: String = LoggerImpl.getCallMethodName(deep = 2)

        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            val message = "[getForegroundPush] Push can't use because of age gate under 13 rule."
            LoggerImpl.i(Push.TAG, message)

            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, message)
            LoggerImpl.apiCallbackLog(Push.TAG, apiCallbackLog, result.toString())
            listener?.onPushSetting(result, null)
            return
        }

        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")
            listener?.onPushSetting(result, null)
            return
        }
        // toBoolean here accepts any letter case of "true". The getOperation…OnRunning getters
        // compare with exact-case equals, so "TRUE" reads as enabled here but as 0 there.
        val isRemoteEnabledOnRunning = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true").toBoolean()
        val isLocalEnabledOnRunning = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true").toBoolean()

        val pushSetting = Push.PushSetting(isRemoteEnabledOnRunning, isLocalEnabledOnRunning)

        listener?.onPushSetting(ResultAPI(), pushSetting)
    }

    /**
     * After storing, it reads the values back through getForegroundPush. The listener therefore
     * receives what was persisted, and the gate checks run a second time.
     */
    fun setForegroundPush(pushSetting: Push.PushSetting, listener: Push.PushSettingListener?) {
        var apiCallbackLog: String = LoggerImpl.getCallMethodName(deep = 2)

        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            val message = "[setForegroundPush] Push can't use because of age gate under 13 rule."
            LoggerImpl.i(Push.TAG, message)

            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, message)
            LoggerImpl.apiCallbackLog(Push.TAG, apiCallbackLog, result.toString())
            listener?.onPushSetting(result, null)
            return
        }

        if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")
            listener?.onPushSetting(result, null)
            return
        }

        Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, pushSetting.isRemotePushEnabledWhileRunning().toString())
        Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, pushSetting.isLocalPushEnabledWhileRunning().toString())

        Property.INSTANCE.writeProperties()

        getForegroundPush(listener)
    }

    /**
     * Sets both foreground flags together. writeProperties is not called here, unlike in
     * setForegroundPush.
     */
    fun setOperationOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    /**
     * Does not call writeProperties, unlike setForegroundPush.
     */
    fun setOperationRemotePushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationRemotePushOnRunning] set value : $isOn")
        Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, if (isOn) "true" else "false")
    }

    /**
     * Missing or empty counts as 1; otherwise only an exact "true" gives 1 and anything else gives
     * 0.
     */
    fun getOperationRemotePushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationRemotePushOnRunning]")
        val propertyOn = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
        return if (propertyOn.isNullOrEmpty()) 1 else if (Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING).equals("true")) 1 else 0
    }

    /**
     * Does not call writeProperties, unlike setForegroundPush.
     */
    fun setOperationLocalPushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationLocalPushOnRunning] set value : $isOn")
        Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, if (isOn) "true" else "false")
    }

    /**
     * Same rule as getOperationRemotePushOnRunning: missing or empty gives 1, an exact "true"
     * gives 1, else 0.
     */
    fun getOperationLocalPushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationLocalPushOnRunning]")
        val propertyOn = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        return if (propertyOn.isNullOrEmpty()) 1 else if (Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING).equals("true")) 1 else 0
    }

    /**
     * The Activity lifecycle methods below forward each event to every provider in remotePushList
     * order.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        for (remotePush in remotePushList) {
            remotePush.onCreate(activity, savedInstanceState)
        }
    }

    fun onStart(activity: Activity) {
        for (remotePush in remotePushList) {
            remotePush.onStart(activity)
        }
    }

    /**
     * Clears this app's notifications and the badge before forwarding onResume, so returning to
     * the app dismisses what is pending.
     */
    fun onResume(activity: Activity) {
        val notificationService = activity.getSystemService(Context.NOTIFICATION_SERVICE)
        // The safe cast yields null if the service is not a NotificationManager, and then the
        // cancel step is skipped.
        val notificationManager = (notificationService as? NotificationManager) as NotificationManager?
        notificationManager?.cancelAll()

        PushConfig.clearBadge(activity)
        for (remotePush in remotePushList) {
            remotePush.onResume(activity)
        }
    }

    fun onPause(activity: Activity) {
        for (remotePush in remotePushList) {
            remotePush.onPause(activity)
        }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        for (remotePush in remotePushList) {
            remotePush.onNewIntent(activity, intent)
        }
    }

    fun onStop(activity: Activity) {
        for (remotePush in remotePushList) {
            remotePush.onStop(activity)
        }
    }

    /**
     * Providers receive onDestroy without the activity argument.
     */
    fun onDestroy(activity: Activity) {
        for (remotePush in remotePushList) {
            remotePush.onDestroy()
        }
    }

    fun onLogin() {
        for (remotePush in remotePushList) {
            remotePush.onLogin()
        }
    }
    fun onLogout() {
        for (remotePush in remotePushList) {
            remotePush.onLogout()
        }
    }
    /**
     * A null settings argument asks each provider to resend its token. The reason string tells the
     * provider what changed; unlike getRemotePush, isRequireSendToken is not consulted.
     */
    fun onUpdateGameLanguage() {
        for (remotePush in remotePushList) {
            remotePush.registerToken(null, "updateGameLanguage")
        }
    }

    /**
     * Same as onUpdateGameLanguage, with a server-id reason string.
     */
    fun onUpdateServerId() {
        for (remotePush in remotePushList) {
            remotePush.registerToken(null, "updateServerId")
        }
    }

    /**
     * Maps each provider type to its stored registration key. A missing id comes back as the given
     * default "" rather than null.
     */
    internal fun getRegisterdId(remotePushType: RemotePushType): String? {
        val propertyKey = when (remotePushType) {
            RemotePushType.FCM -> { PushKeys.REGID_FCM }
            RemotePushType.ADM -> { PushKeys.REGID_AMAZON }
            RemotePushType.FA2U -> { PushKeys.REGID_FACEBOOK }
        }

        return Property.INSTANCE.getValue(propertyKey, "")
    }

    /**
     * Runs doAfter synchronously when a notice flag is already stored. Otherwise it first asks the
     * server for the agreement state and runs doAfter from the network callback.
     */
    private fun migration(cachedAccount: HiveLifecycle.HiveAccount?, doAfter: () -> Unit) {

        val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE)
        if (isAgreeNotice == null || isAgreeNotice.isBlank()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] migration...")

            // Both success and failure reach doAfter, so provider initialization never waits on a
            // successful fetch.
            PushNetwork.agreementInfo(cachedAccount) { response ->
                if (response.response.isSuccess()) {
                    // Note : 이미 agreement.info 를 호출한 경우라도, agreement 가 호출될 경우를 대비해서 체크 로직 추가
                    val isAgreeNoticeChecker = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE)
                    // The flag may have been stored by innerSetRemotePush, through setRemotePush
                    // or onAgreement, while the request was in flight. The server value never
                    // overwrites such a local choice.
                    if (isAgreeNoticeChecker == null || isAgreeNoticeChecker.isBlank()) {
                        // Only 1 counts as agreed; 0 or any other number stores "false".
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, if (response.response.agreementNotice == 1) "true" else "false")
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, if (response.response.agreementNight == 1) "true" else "false")
                        Property.INSTANCE.writeProperties()

                        LoggerImpl.i(Push.TAG, "[getRemotePush] migration success.")
                    }
                }

                doAfter.invoke()
            }
        } else {
            doAfter.invoke()
        }
    }
}
