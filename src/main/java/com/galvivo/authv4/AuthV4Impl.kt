package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.permission.CheckPermission
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine

internal object AuthV4Impl {
    // setup
    var isSetup = false
    var isInProgressSetup = false
    var isInProgressSign = false
    var isInProgressTerms = false


    // playerInfo api
    private var playerInfo: AuthV4.PlayerInfo? = null
    private var isAutoSignIn = false

    // 가장최근 발생한 계정충돌정보
    var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
        set(value) {
            field = value
        }


    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    /**
     * The SupervisorJob lets one failed child coroutine fail without cancelling the others in the
     * scope.
     */
    internal val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher = Dispatchers.IO + SupervisorJob()
    private val setupScope = CoroutineScope(defaultDispatcher)


    private var idpList = arrayListOf<AuthV4.ProviderType>()

    /**
     * Used to post work onto the main thread from background callbacks.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    private var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null
    private var hasGoogleProvider = false
    var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null


    internal fun checkEmulator() {

        val recordingEmulatorDetector = Property.INSTANCE.getValue("EmulatorDetector", "")

        val recordingEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")

        val activity = HiveActivity.recentActivity

        val emulatorDetector = EmulatorDetector(activity)

        try {
            val emulatorInfo = emulatorDetector.checkEmulator()

            if(emulatorInfo != null) {
                // Only when logging is enabled: the cause goes to the clipboard and the name is
                // shown as a toast. Both run on the main thread because they touch UI.
                if (Configuration.useLog) {
                    Android.runOnMainThread {
                        Android.copyToClipboard(activity, "EmulatorDetector", emulatorInfo.cause)

                        Toast.makeText(activity, emulatorInfo.emulatorName, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // if first check
            if(recordingEmulatorDetector.isEmpty() && emulatorInfo != null) {
                // First detection: record the name and cause and log them once, so later runs
                // compare against this record.
                Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorInfo.emulatorName, emulatorInfo.cause)
            } else if(recordingEmulatorDetector.isNotEmpty() && emulatorInfo == null) {
                // recorded emulator is no longer detected
                Property.INSTANCE.setValue("EmulatorCause", "")
                // A recorded emulator that is no longer detected is logged with an empty cause.
                // The name stays stored, so this branch runs again on every later check while
                // nothing is detected.
                AnalyticsImpl.sendClientEmulatorBaseDataLog(recordingEmulatorDetector, "")
                Property.INSTANCE.setValue("EmulatorDetector", recordingEmulatorDetector)
            } else if(recordingEmulatorDetector.isNotEmpty() && emulatorInfo != null) {
                // The same emulator is logged again only when its cause has changed.
                if (recordingEmulatorDetector == emulatorInfo.emulatorName) {
                    if ( recordingEmulatorCause != emulatorInfo.cause) {
                        Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(recordingEmulatorDetector, emulatorInfo.cause)
                    }
                } else {
                    // detected emulator differs from the recorded one
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo!!.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorInfo.emulatorName, emulatorInfo.cause)
                }
            }
        } catch (e: Exception) {
            // Any failure during detection or recording is swallowed. The stored name and cause
            // may then be only partly updated.
            e.printStackTrace()
        }
    }

    internal suspend fun checkPermission() = suspendCancellableCoroutine<Boolean> { continuation ->
        LoggerImpl.i(AuthV4.TAG , "[Setup. Android permission check]")

        val context = Configuration.context

        CheckPermission.launchFlow(context, object : CheckPermission.OnCheckPermissionListener{
            override fun onResult() {
                val checkPermissionInspection = CheckPermission.PermissionInspection(Configuration.context)

                // point check essential permission
                val isSuccess : Boolean = checkPermissionInspection.hasPermission()

                // Suspends until the permission flow reports back. If onResult is never called,
                // the coroutine stays suspended until it is cancelled. Resuming a second time
                // would throw.
                continuation.resume(isSuccess) { _ -> }
            }
        })
    }

    internal fun createMaintenanceRunnable(
        index: Int,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
        listener: MaintenanceDialog.OnDismissListener
    ): Runnable {
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        // Each notice gets its own UI activity. Dismissing one finishes it and starts the next, so
        // index must be a valid position in maintenanceInfoList.
        return Runnable {
            val intent = Intent()
            intent.putExtra("hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) 7 else 6)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                lateinit var dialog: MaintenanceDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    val info = maintenanceInfoList[index]
                    val dismissListener = object : MaintenanceDialog.OnDismissListener {
                        override fun onDismiss(actionType: AuthV4.AuthV4MaintenanceActionType) {
                            activity.finish()
                            // show the next maintenance notice, or report back after the last one
                            if (index + 1 < maintenanceInfoList.size) {
                                createMaintenanceRunnable(index + 1, maintenanceInfoList, listener).run()
                            } else {
                                // Only the action chosen on the last notice reaches the caller.
                                listener.onDismiss(actionType)
                            }
                        }
                    }
                    dialog = MaintenanceDialog(activity, info, dismissListener)
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // If the activity is destroyed without finish having been called, the dialog
                    // is dismissed here so it does not outlive its window.
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
    }

    internal fun checkGDPRAgreement(info: AuthV4.PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(info, "GDPR", object : AuthV4.AuthV4PolicyListener {
            override fun onAuthV4Policy(result: ResultAPI, resultData: AuthV4.PolicyGuest?) {
                if (!result.isSuccess) {
                    // A failed policy request does not block the caller; the flow simply
                    // continues.
                    LoggerImpl.w(AuthV4.TAG,"GDPR Failed result=$result")
                    callback()
                } else {
                    // The consent dialog is considered only when the first flag of authV4Enable is
                    // false. Every other path invokes the callback directly.
                    if (Configuration.authV4Enable.first == false) {
                        val isAgreement = AgreementPropertyManager.getInstance().getIsAgreement(Configuration.gameCode)
                        LoggerImpl.i(AuthV4.TAG, "[GDPR Agreement] isAgreement is $isAgreement [Result is $result] [Data is $resultData]")

                        if (!isAgreement) {
                            if (resultData?.contents?.isNotEmpty()!!) {
                                // The dialog is shown only while the recent activity is in the
                                // foreground, still valid, and in the configured orientation.
                                // Otherwise the flow continues without it.
                                if (ActivityCheckUtil.isForeground(HiveActivity.recentActivity!!) &&
                                    ActivityCheckUtil.isValid(HiveActivity.recentActivity!!) &&
                                    Configuration.HiveVerticalOrientation ==
                                    HiveActivity.recentActivity?.let { Util.isPortrait(it) }) {
                                        LoggerImpl.i(AuthV4.TAG, "Do Show GDPR Dialog")
                                        // On this path the dialog owns the callback, and the
                                        // callback is not invoked here.
                                        AuthV4TermsDialog(HiveActivity.recentActivity!!, resultData, callback).show()
                                } else {
                                    callback()
                                }
                            } else {
                                callback()
                            }
                        } else {
                            callback()
                        }
                    } else {
                        callback()
                    }
                }
            }
        })
    }

    /**
     * Reports the result with no maintenance data, and logs it before the listener runs.
     */
    private fun checkMaintenanceResult(fApiName : String, result : ResultAPI, listener : AuthV4.AuthV4MaintenanceListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, null)
    }

    private fun checkBlacklistResult(fApiName : String, result: ResultAPI, listener: AuthV4.AuthV4MaintenanceListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, null)
    }

    private fun checkBlacklistInvalidSession(logMsg : String, fApiName : String, listener: AuthV4.AuthV4MaintenanceListener) {
        // Builds an invalid-session result that tells the caller it must sign in again.
        val result = ResultAPI(ResultAPI.INVALID_SESSION,
            ResultAPI.Code.AuthV4NeedSignIn, logMsg)

        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, null)
    }

    private fun getProfileCallbackOne(fApiName : String, result : ResultAPI, listener: AuthV4.AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4GetProfile(result, null)
    }

    private fun getProfileCallbackTwo(fApiName : String, result : ResultAPI, listener: AuthV4.AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4GetProfile(result, null)
    }

    private fun getProfileCallbackThree(fApiName : String, result : ResultAPI, listener: AuthV4.AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4GetProfile(result, null)
    }

    private fun providerFriendsCallbackOne(
        fApiName : String,
        result : ResultAPI,
        listener: AuthV4.AuthV4ProviderFriendsListener,
        providerType : AuthV4.ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    private fun providerFriendsCallbackTwo(
        fApiName : String, result : ResultAPI,
        listener: AuthV4.AuthV4ProviderFriendsListener,
        providerType : AuthV4.ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    private fun providerFriendsCallbackThree(
        fApiName : String,
        result : ResultAPI,
        listener: AuthV4.AuthV4ProviderFriendsListener,
        providerType : AuthV4.ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    private fun providerFriendsUidCallback(getProviderFriendsListLatch : CountDownLatch,
                                           mUids : Ref.ObjectRef<ArrayList<String>>,
                                           info : AuthV4.PlayerInfo,
                                           providerType : AuthV4.ProviderType,
                                           listener: AuthV4.AuthV4ProviderFriendsListener,
                                           fApiName : String) {
        // 응답온 UID를 -> IdpUid로 변환
        try {
            LoggerImpl.w(AuthV4.TAG," Wait Get Profiles..")
            // Blocks the calling thread until the provider UIDs have been collected into mUids.
            getProviderFriendsListLatch.await()
        }catch (e : InterruptedException) {
            e.printStackTrace()
        }

        if(mUids.element.isEmpty()) {
            LoggerImpl.w(AuthV4.TAG," Get Profile mUids is empty")
            // With no UIDs the method returns without calling the listener.
            return
        }

        val getIdpUidResults = HashMap<String, Long>()

        val playerGetIdpUidLatch: CountDownLatch?

        playerGetIdpUidLatch = CountDownLatch(mUids.element.size)

        // This one-shot latch makes the requests run one at a time. Each getIdpUid call is awaited
        // before the next one starts.
        AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)

        for (i in 0 until mUids.element.size) {
            LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $i")
            LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")
            AuthV4Network.getIdpUid(info, providerType,
                mUids.element[i]) { resultApi : ResultAPI, getIdpUid : GetIdpUid, mapIdpFromProviderUid : HashMap<String,Long> ->
                    LoggerImpl.i(AuthV4.TAG, " playerGetIdpUid Done will countdown latch")

                    if (mapIdpFromProviderUid.isNotEmpty()) {
                        // Results from all requests are merged into one map, and a later response
                        // overwrites an earlier entry with the same key.
                        getIdpUidResults.putAll(mapIdpFromProviderUid)
                    }
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    playerGetIdpUidLatch.countDown()
                    AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()
            }

            try {
                AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
            }catch (e: InterruptedException) {
                e.printStackTrace()
            }

            if (i < mUids.element.size) {
                // A fresh one-shot latch is armed for the next request.
                AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
            }
        }

        try {
            LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
            // After an interrupt the wait is abandoned and the listener gets whatever results have
            // arrived so far.
            playerGetIdpUidLatch.await()
        }catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Success is always reported here, even if individual getIdpUid calls failed.
        listener.onGetProviderFriendsList(ResultAPI(), providerType, getIdpUidResults)
    }

    internal fun getAccountV4() : HiveLifecycle.HiveAccount {
        val lifecycleAccount = HiveLifecycle.HiveAccount()
        if (isSetup) {
            lifecycleAccount.vidType = "v4"
            playerInfo?.run {
                // A playerId of 0 means there is no player, so vid is reported as null.
                lifecycleAccount.vid = if (playerId == 0L) {
                    null
                } else {
                    playerId.toString()
                }
                lifecycleAccount.accessToken = playerToken
                lifecycleAccount.did = did

                val providerInfo = providerInfoData[AuthV4.ProviderType.HIVE]

                if (providerInfo != null) {
                    lifecycleAccount.uid = providerInfo.providerUserId
                    lifecycleAccount.uidSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                }
                // A blank uid clears both uid and its session, so a session is never reported
                // without a uid.
                if (lifecycleAccount.uid.isNullOrBlank()) {
                    lifecycleAccount.uid = null
                    lifecycleAccount.uidSession = null
                }
                return lifecycleAccount
            }
        } else {
            lifecycleAccount.vidType = null
        }

        // Reached when setup is not done or playerInfo is null. In the setup case vidType stays
        // "v4" while all other fields are null.
        lifecycleAccount.vid = null
        lifecycleAccount.accessToken = null
        lifecycleAccount.uid = null
        lifecycleAccount.did = null
        lifecycleAccount.uidSession = null
        return lifecycleAccount
    }

    internal fun internalConnect(
        localPlayerInfo: AuthV4.PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4.AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalConnect]")

        // The conflicting player info, if any, is passed through so the caller can resolve the
        // conflict.
        AuthV4Network.connect(localPlayerInfo, provider) { result, conflictPlayerInfo ->
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4Connect(result, conflictPlayerInfo)
        }
    }

    internal fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalCustomSignInProvider")

        AuthV4Network.customAuthSignInIdp(authKey, player) { result, signInPlayerInfo ->
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4SignIn(result, signInPlayerInfo)
        }
    }

    private fun internalSelectConflictBind(
        localPlayerInfo: AuthV4.PlayerInfo,
        localRecentConflictPlayerInfo: AuthV4.PlayerInfo,
        conflictProviderInfo: AuthV4.ProviderInfo,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")
        // Resolves an account conflict by selecting between the local player and the recent
        // conflicting player for the given provider.
        AuthV4Network.selectIdp(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo) { result, selectedPlayerInfo ->
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4SignIn(result, selectedPlayerInfo)
        }
    }
}
