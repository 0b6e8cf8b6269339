/*
 * Runs the AuthV4 account layer as one shared object. The process* setup helpers take each setup
 * response, mostly as a triple of result, request and maintenance list. They show maintenance
 * notices and agreement screens, resume the suspended setup coroutine, and end in onSetupFinish or
 * onSetupFail. The public entry points sign in, connect, disconnect, sign out, resolve account
 * conflicts and open profile, inquiry, terms and sign-in screens, handing the work to
 * AuthV4Network, a provider adapter or a HiveUiActivity lifecycle object, whose results come back
 * through finish helpers such as onSignInFinish and onConnectFinish that post to the main looper.
 * Saved state lives in Property under AuthV4Keys, while each assignment to playerInfo is mirrored
 * into HiveLifecycle.account through getAccountV4. The nested Agreement type carries agreement
 * items through a Parcel to the agreement screen, and AuthV4MaintenanceInfoInternal adds an HTML
 * message and a dialog type to a maintenance notice.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.ProviderType.AUTO
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.AuthV4Keys.PLAYER_INFO_SERIALIZE
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton holding the setup and sign-in state that all entry points read: the IdP
 * list, the Google provider flag and the current player info. Each entry point checks listener,
 * setup and in-progress state in that order, and reports every failure through the listener rather
 * than by throwing. Fields are read and written without locking, so isInProgressSign works as a
 * one-at-a-time flag, not a lock.
 */
object AuthV4Impl {
    // setup
    var isSetup = false
    var isInProgressSetup = false
    /**
     * signIn, signInWithAuthKey, connect, disconnect, selectConflict, resolveConflict,
     * showConflictSelection, showSignIn and signOut set this to true once their own checks pass.
     * Those same entry points, plus showAdultConfirm, read it to refuse an overlapping call with
     * AuthV4InProgress. In the code here it is cleared by onSignInFinish on every outcome, by
     * memoryReset, and by resolveConflict when no adapter exists.
     */
    var isInProgressSign = false
    /**
     * Kept apart from isInProgressSign, so a terms screen can open while a sign-in is running and
     * a sign-in can start while terms are open; showTerms sets it just before launching its UI
     * activity.
     */
    var isInProgressTerms = false


    // playerInfo api
    var playerInfo: AuthV4.PlayerInfo? = null
        set(value) {
            // Every assignment, null included, rebuilds HiveLifecycle.account. So signing out,
            // memoryReset and a fresh sign-in all update the lifecycle account without any extra
            // call.
            field = value
            // getAccountV4 reads playerInfo, so the backing field must be written on the line
            // above first; in the other order the account would describe the previous player.
            HiveLifecycle.account = getAccountV4()
        }
    /**
     * Set from the cached player check when setup succeeds and set to true on a successful
     * sign-in. It is cleared by a successful sign-out and by memoryReset, so it reflects the
     * latest of those events, not a stored value.
     */
    var isAutoSignIn = false

    // 가장최근 발생한 계정충돌정보
    var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
        set(value) {
            // selectConflict, resolveConflict and showConflictSelection read this value and use
            // its first non-null ProviderInfo as the conflicting provider.
            // internalSelectConflictSwitch and memoryReset set it back to null.
            field = value
        }


    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    /**
     * The SupervisorJob in this context means a failing child coroutine does not cancel the shared
     * job, so a setup coroutine that throws does not stop a later setup() call from launching in
     * setupScope.
     */
    internal val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    /**
     * An IO context with its own SupervisorJob, separate from defaultDispatcher's, so cancelling
     * or failing work on one does not cancel the other.
     */
    internal val ioDispatcher = Dispatchers.IO + SupervisorJob()
    /**
     * Each setup() call launches a new coroutine in this scope; the scope itself is never
     * cancelled in this object.
     */
    private val setupScope = CoroutineScope(defaultDispatcher)


    /**
     * Replaced wholesale by processGetIDPList when the IDP request succeeds and kept as it was
     * when it fails. processSignInType reads it to fail setup when there is no cached player and
     * the list is empty, and to compute hasGoogleProvider.
     */
    internal var idpList = arrayListOf<AuthV4.ProviderType>()

    /**
     * Most listener results are posted through this handler, so callers receive them on the main
     * thread and only after the entry point has returned, even when the failure was found before
     * any request was sent.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Written by setProviderChangedListener, which ignores null, and by setCheckProviderListener,
     * which accepts null and so can clear it.
     */
    internal var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null
    /**
     * processGetIDPList resets this to false and processSignInType sets it from idpList, so it is
     * meaningful only after both have run in that order.
     */
    internal var hasGoogleProvider = false
    /**
     * onSetupFail and onSetupFinish post every setup result to this listener; if it is null when
     * the post runs, the result is dropped without a trace.
     */
    var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null


    /**
     * Compares the current emulator detection with the name and cause stored in Property, and
     * sends the analytics log only when something changed. First detection stores both and logs. A
     * stored emulator that is no longer detected clears the cause and logs the name with an empty
     * cause. The same name with a new cause updates the cause. A different name replaces both.
     * Nothing stored and nothing detected does nothing, as does the same name with the same cause.
     */
    internal fun checkEmulator() {

        val recordingEmulatorDetector = Property.INSTANCE.getValue("EmulatorDetector", "")

        val recordingEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")

        val activity = HiveActivity.recentActivity

        val emulatorDetector = EmulatorDetector(activity)

        try {
            // checkEmulator returns null when nothing is detected. Any exception from detection,
            // Property or analytics is caught at the end and only printed, so this method never
            // throws to its caller.
            val emulatorInfo = emulatorDetector.checkEmulator()

            if(emulatorInfo != null) {
                // Only when logging is on: the cause is copied to the clipboard and the name is
                // toasted. Both run through runOnMainThread, because a Toast has to be shown from
                // the main thread.
                if (Configuration.useLog) {
                    Android.runOnMainThread {
                        Android.copyToClipboard(activity, "EmulatorDetector", emulatorInfo.cause)

                        Toast.makeText(activity, emulatorInfo.emulatorName, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // if first check
            if(recordingEmulatorDetector.isEmpty() && emulatorInfo != null) {
                // Name and cause are stored before the log is sent, so the next run compares
                // against this detection even if sending fails.
                Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorInfo.emulatorName, emulatorInfo.cause)
            } else if(recordingEmulatorDetector.isNotEmpty() && emulatorInfo == null) {
                // recorded emulator is no longer detected
                Property.INSTANCE.setValue("EmulatorCause", "")
                // The stored name is logged with an empty cause and written back unchanged.
                // Example: stored X with cause c, nothing detected, so cause becomes empty and X
                // is logged with "". A later run that detects X again with cause c takes the
                // same-name branch, sees c differ from the empty cause and logs again.
                AnalyticsImpl.sendClientEmulatorBaseDataLog(recordingEmulatorDetector, "")
                Property.INSTANCE.setValue("EmulatorDetector", recordingEmulatorDetector)
            } else if(recordingEmulatorDetector.isNotEmpty() && emulatorInfo != null) {
                // Same emulator as recorded: only a change in the cause text is stored and logged;
                // an identical cause produces no log at all.
                if (recordingEmulatorDetector == emulatorInfo.emulatorName) {
                    if ( recordingEmulatorCause != emulatorInfo.cause) {
                        Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(recordingEmulatorDetector, emulatorInfo.cause)
                    }
                } else {
                    // detected emulator differs from the recorded one
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo!!.emulatorName)
                    // The new cause is stored together with the new name so the pair always
                    // describes one detection.
                    Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorInfo.emulatorName, emulatorInfo.cause)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The Boolean is whatever PermissionCheckListener resumes the continuation with. The
     * permission flow is started with Configuration.context, not with the recent activity.
     */
    internal suspend fun checkPermission() = suspendCancellableCoroutine<Boolean> { continuation ->
        LoggerImpl.i(AuthV4.TAG , "[Setup. Android permission check]")

        val context = Configuration.context

        // Suspends until the permission flow reports back through PermissionCheckListener. If it
        // never does, the coroutine stays suspended until it is cancelled.
        CheckPermission.launchFlow(context, PermissionCheckListener(continuation))
    }

    /**
     * Builds one step of a chain of maintenance notices. The runnable opens a HiveUiActivity that
     * shows maintenanceInfoList[index] in a MaintenanceDialog. Callers start at index 0 and post
     * the runnable to the main looper. The list must hold an element at index by the time onCreate
     * runs, or the lookup there throws.
     */
    internal fun createMaintenanceRunnable(
        index: Int,
        maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
        listener: MaintenanceDialog.OnDismissListener
    ): Runnable {
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        return Runnable {
            val intent = Intent()
            // The orientation extra is picked from the recent activity when the runnable runs, not
            // when it is built. One of two values is chosen by whether that activity is in
            // portrait, so a rotation between posting and running is picked up.
            intent.putExtra("hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.recentActivity)) 7 else 6)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                // Assigned only in onCreate. onDestroy uses it, so it relies on onCreate having
                // run first for the same lifecycle object.
                lateinit var dialog: MaintenanceDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    val info = maintenanceInfoList[index]
                    // Finishes this activity and shows the next maintenance notice, or reports
                    // back after the last one.
                    val dismissListener = AuthV4ImplMaintenanceDismissListener(activity, maintenanceInfoList, index, listener)
                    dialog = MaintenanceDialog(activity, info, dismissListener)
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // When the activity is destroyed without its own finish call, as
                    // isCalledFinish reports, the dialog is dismissed here so it does not outlive
                    // the activity it was attached to.
                    if (!isCalledFinish) {
                        dialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        }
    }

    /**
     * Asynchronous: returns as soon as the policy request is sent, and callback runs later from
     * GdprAgreementCallback. info supplies the player the policy request is made for.
     */
    internal fun checkGDPRAgreement(info: AuthV4.PlayerInfo, callback: () -> Unit) {
        // The policy page is shown only when the server asks for it; every other outcome, a
        // failed request included, continues the flow at once.
        AuthV4Network.getPolicy(info, "GDPR", GdprAgreementCallback(callback))
    }

    /**
     * Used by checkMaintenance for its not-set-up result; maintenance info is always null here.
     */
    private fun checkMaintenanceResult(fApiName : String, result : ResultAPI, listener : AuthV4.AuthV4MaintenanceListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, null)
    }

    /**
     * Used by checkBlacklist for its not-set-up result; like checkMaintenanceResult it reports no
     * maintenance info.
     */
    private fun checkBlacklistResult(fApiName : String, result: ResultAPI, listener: AuthV4.AuthV4MaintenanceListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, null)
    }

    /**
     * Builds the INVALID_SESSION result with AuthV4NeedSignIn that checkBlacklist reports when no
     * player is signed in, carrying logMsg as its message.
     */
    private fun checkBlacklistInvalidSession(logMsg : String, fApiName : String, listener: AuthV4.AuthV4MaintenanceListener) {
        val result = ResultAPI(ResultAPI.INVALID_SESSION,
            ResultAPI.Code.AuthV4NeedSignIn, logMsg)

        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4Maintenance(result, null)
    }

    /**
     * The three getProfileCallback helpers do the same thing, logging the result and reporting it
     * with a null profile list. getProfile uses One when setup has not run.
     */
    private fun getProfileCallbackOne(fApiName : String, result : ResultAPI, listener: AuthV4.AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4GetProfile(result, null)
    }

    /**
     * Used by getProfile when no player is signed in.
     */
    private fun getProfileCallbackTwo(fApiName : String, result : ResultAPI, listener: AuthV4.AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4GetProfile(result, null)
    }

    /**
     * Used by getProfile when playerIdList is null.
     */
    private fun getProfileCallbackThree(fApiName : String, result : ResultAPI, listener: AuthV4.AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4GetProfile(result, null)
    }

    /**
     * Used by getProviderFriendsList when setup has not run; the friends map is null.
     */
    private fun providerFriendsCallbackOne(
        fApiName : String,
        result : ResultAPI,
        listener: AuthV4.AuthV4ProviderFriendsListener,
        providerType : AuthV4.ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    /**
     * Used by getProviderFriendsList when no adapter exists for providerType.
     */
    private fun providerFriendsCallbackTwo(
        fApiName : String, result : ResultAPI,
        listener: AuthV4.AuthV4ProviderFriendsListener,
        providerType : AuthV4.ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    /**
     * Used by getProviderFriendsList when no player is signed in.
     */
    private fun providerFriendsCallbackThree(
        fApiName : String,
        result : ResultAPI,
        listener: AuthV4.AuthV4ProviderFriendsListener,
        providerType : AuthV4.ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onGetProviderFriendsList(result, providerType, null)
    }

    /**
     * Runs on the worker thread that getProviderFriendsList starts. It blocks until the provider's
     * friends callback counts down getProviderFriendsListLatch, then sends one getIdpUid request
     * per friend UID, strictly one after another. Finally it reports the merged UID-to-player-id
     * map. Example: friends a, b and c give three requests in turn. If b fails, the listener gets
     * b's failure result together with the entries that came back for a and c.
     */
    private fun providerFriendsUidCallback(getProviderFriendsListLatch : CountDownLatch,
                                           mUids : Ref.ObjectRef<ArrayList<String>>,
                                           info : AuthV4.PlayerInfo,
                                           providerType : AuthV4.ProviderType,
                                           listener: AuthV4.AuthV4ProviderFriendsListener,
                                           fApiName : String) {
        // 응답온 UID를 -> IdpUid로 변환
        try {
            LoggerImpl.w(AuthV4.TAG," Wait Get Profiles..")
            // An interrupt is only printed; the method then carries on with whatever mUids holds
            // at that moment.
            getProviderFriendsListLatch.await()
        }catch (e : InterruptedException) {
            e.printStackTrace()
        }

        // With no friend UIDs this returns before any request, and the listener is not called from
        // this method at all.
        if(mUids.element.isEmpty()) {
            LoggerImpl.w(AuthV4.TAG," Get Profile mUids is empty")
            return
        }

        // Gathers the entries from every response. putAll keeps the later value when two responses
        // contain the same provider UID.
        val getIdpUidResults = HashMap<String, Long>()

        // Counted down once per response, so once every response has arrived it is already at
        // zero. The final await below only has to wait if a per-request await in the loop was
        // interrupted and the loop moved on early.
        val playerGetIdpUidLatch: CountDownLatch?

        playerGetIdpUidLatch = CountDownLatch(mUids.element.size)

        // This one-shot latch makes the requests run one at a time. Each getIdpUid call is awaited
        // before the next one starts. It belongs to this call, so another call's requests do not
        // release it.
        var loopLatch = CountDownLatch(1)
        // The last failed request's result, reported instead of success.
        var failure: ResultAPI? = null

        // Example with three UIDs: request 0 is sent, this thread waits on loopLatch until its
        // callback fires, a fresh latch is made, then request 1 goes out, and so on up to request
        // 2.
        for (i in 0 until mUids.element.size) {
            LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $i")
            LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")
            // The callback may run on another thread. It writes getIdpUidResults and failure, and
            // this thread reads them only after awaiting the latches, whose countDown and await
            // pairs make those writes visible here.
            AuthV4Network.getIdpUid(info, providerType,
                mUids.element[i]) { resultApi : ResultAPI, getIdpUid : GetIdpUid, mapIdpFromProviderUid : HashMap<String,Long> ->
                    LoggerImpl.i(AuthV4.TAG, " playerGetIdpUid Done will countdown latch")

                    if (mapIdpFromProviderUid.isNotEmpty()) {
                        getIdpUidResults.putAll(mapIdpFromProviderUid)
                    }
                    if (!resultApi.isSuccess) failure = resultApi
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    playerGetIdpUidLatch.countDown()
                    loopLatch.countDown()
            }

            try {
                loopLatch.await()
            }catch (e: InterruptedException) {
                e.printStackTrace()
            }

            if (i < mUids.element.size) {
                loopLatch = CountDownLatch(1)
            }
        }

        try {
            LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
            // After this wait the listener is called directly on this worker thread, not posted to
            // the main looper like the early failures.
            playerGetIdpUidLatch.await()
        }catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // A failed getIdpUid call is reported with the results that did arrive.
        listener.onGetProviderFriendsList(failure ?: ResultAPI(), providerType, getIdpUidResults)
    }

    /**
     * Builds a new HiveAccount snapshot from isSetup and playerInfo. With setup done and a player,
     * vidType is "v4" and vid, token, did and the HIVE uid with its session are copied. With setup
     * done but no player, vidType is "v4" and all other fields are null. Without setup, every
     * field is null.
     */
    internal fun getAccountV4() : HiveLifecycle.HiveAccount {
        val lifecycleAccount = HiveLifecycle.HiveAccount()
        if (isSetup) {
            lifecycleAccount.vidType = "v4"
            playerInfo?.run {
                // A player id of 0 counts as no player id, so vid is null; an id of 12345 becomes
                // the string "12345".
                lifecycleAccount.vid = if (playerId == 0L) {
                    null
                } else {
                    playerId.toString()
                }
                lifecycleAccount.accessToken = playerToken
                lifecycleAccount.did = did

                // uid and uidSession come only from the HIVE provider; a player linked only to
                // other providers keeps them null.
                val providerInfo = providerInfoData[AuthV4.ProviderType.HIVE]

                if (providerInfo != null) {
                    lifecycleAccount.uid = providerInfo.providerUserId
                    // The session comes from Property, not from playerInfo, so it is whatever was
                    // last stored under HIVE_SESSION.
                    lifecycleAccount.uidSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                }
                // Covers both a HIVE provider with a blank providerUserId and no HIVE provider at
                // all. The session is dropped along with the uid, so a session is never reported
                // without a uid.
                if (lifecycleAccount.uid.isNullOrBlank()) {
                    lifecycleAccount.uid = null
                    lifecycleAccount.uidSession = null
                }
                // Returning here means the reset block below applies only when setup has not run
                // or no player is signed in.
                return lifecycleAccount
            }
        } else {
            lifecycleAccount.vidType = null
        }

        lifecycleAccount.vid = null
        lifecycleAccount.accessToken = null
        lifecycleAccount.uid = null
        lifecycleAccount.did = null
        lifecycleAccount.uidSession = null
        return lifecycleAccount
    }

    /**
     * Sends the connect request that links provider to localPlayerInfo. The outcome goes to
     * ConnectResultCallback, which is given the same player, provider, api name and listener.
     */
    internal fun internalConnect(
        localPlayerInfo: AuthV4.PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4.AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalConnect]")

        AuthV4Network.connect(localPlayerInfo, provider, ConnectResultCallback(localPlayerInfo, provider, fApiName, listener))
    }

    /**
     * Signs in with a custom auth key and a player string. CustomSignInProviderCallback receives
     * fApiName and listener so it can deliver the outcome.
     */
    internal fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalCustomSignInProvider")

        AuthV4Network.customAuthSignInIdp(authKey, player, CustomSignInProviderCallback(fApiName, listener))
    }

    /**
     * Used by selectConflict when the currently signed-in player is kept. Both players and the
     * conflicting provider go to AuthV4Network.selectIdp, and SelectConflictBindCallback receives
     * the provider, api name and listener.
     */
    private fun internalSelectConflictBind(
        localPlayerInfo: AuthV4.PlayerInfo,
        localRecentConflictPlayerInfo: AuthV4.PlayerInfo,
        conflictProviderInfo: AuthV4.ProviderInfo,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")
        AuthV4Network.selectIdp(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo, SelectConflictBindCallback(conflictProviderInfo, fApiName, listener))
    }

    /**
     * Used by selectConflict when the other player is chosen. It asks every provider of the
     * current player, except the conflicting one, to log out. It then drops the conflict record
     * and signs in again with the conflicting provider.
     */
    private fun internalSelectConflictSwitch(
        localPlayerInfo : AuthV4.PlayerInfo,
        conflictProviderInfo: AuthV4.ProviderInfo,
        fApiName : String,
        listener : AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")
        // Logouts are only started here; nothing waits for ConflictSwitchLogoutListener, so the
        // sign-in below begins right after the loop.
        for (it in localPlayerInfo.providerInfoData.keys) {
            if (it == conflictProviderInfo.providerType) {
                continue
            }

            val providerAdapter = AuthV4ProviderAdapter.Companion.getInstance(it)

            if (providerAdapter == null) {
                val msg = "[internalSelectConflictSwitch] this provider type is invalid. : $it"
                LoggerImpl.w(AuthV4.TAG, msg)
                // Stops at the first provider type with no adapter. Providers earlier in the loop
                // have already been asked to log out, and onSignInFinish clears isInProgressSign.
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4NotSupportedProviderType, msg), null, fApiName, listener)
                return
            }

            providerAdapter.logout(ConflictSwitchLogoutListener())
        }

        // Cleared before signing in, so selectConflict, resolveConflict and showConflictSelection
        // report AuthV4InvalidConflictInfo until a new conflict is recorded.
        AuthV4Impl.recentConflictPlayerInfo = null

        // switchOn.
        signInProvider(fApiName, conflictProviderInfo.providerType, listener)
    }

    /**
     * Adds the stored member session as HiveGraph default data under "peppermint" when one exists.
     * Then it opens a UI activity over a clear background, and ChatbotInquiryLifecycle reports to
     * listener.
     */
    internal fun internalShowChatbotInquiry(fApiName : String, additionalInfo : String, listener : AuthV4.AuthV4ShowChatbotInquiryListener) {
        // With no stored member session the default data is not touched and the screen opens
        // without it.
        Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, ChatbotInquiryLifecycle(additionalInfo, fApiName, listener))
    }

    /**
     * Same steps as internalShowChatbotInquiry, with InquiryLifecycle and no additional info.
     */
    internal fun internalShowInquiry(fApiName : String, listener : AuthV4.AuthV4ShowInquiryListener) {
        Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, InquiryLifecycle(fApiName, listener))
    }

    /**
     * Same steps again, with MyInquiryLifecycle; showMyInquiry calls this only once a member
     * session is expected to be stored.
     */
    internal fun internalShowMyInquiry(fApiName : String, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, MyInquiryLifecycle(fApiName, listener))
    }

    /**
     * Builds the JSON body for the profile screen from app, device and locale data plus the
     * signed-in player's id, token, HIVE user id and stored session. It then opens a UI activity
     * whose ShowProfileLifecycle gets that body and targetPlayerId. The page is launched from the
     * given activity, not the recent one.
     */
    internal fun internalShowProfile(fApiName: String, activity: Activity, playerInfo : AuthV4.PlayerInfo, targetPlayerId : Long, listener: AuthV4.AuthV4ShowProfileListener) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val hiveProviderInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE)
        // Null when the player has no HIVE provider; the body is still built and sent.
        val hiveUserId = hiveProviderInfo?.providerUserId
        val sessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

        val postData = JSONObject()
        try {
            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
            postData.put(HiveKeys.KEY_did, did)
            postData.put(HiveKeys.KEY_sdk_version, "4.16.0.3")
            postData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
            postData.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
            postData.put(HiveKeys.KEY_os, Platform.platform)
            postData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            postData.put(HiveKeys.KEY_country, Android.getCountry())
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            postData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
            postData.put(HiveKeys.KEY_authorization, playerInfo.playerToken)
            postData.put(HiveKeys.KEY_user_id, hiveUserId)
            postData.put(HiveKeys.KEY_session_key, sessionKey)
            postData.put(HiveKeys.KEY_is_ingame, "Y")
        }
        catch (e: java.lang.Exception) {
            val msg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, msg)
            val resultError = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, msg)
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultError.toString())
                listener.onAuthV4ShowProfile(resultError)
            })
            return
        }

        val postDataString = postData.toString()

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(activity, intent, ShowProfileLifecycle(targetPlayerId, postDataString, playerInfo, fApiName, listener))
    }

    /**
     * recaptchaToken may be null or a token from the web or from the reCAPTCHA call; it is passed
     * unchanged to the guest sign-in request, and SignInGuestHandler delivers the result.
     */
    internal fun internalSignInGuest(fApiName: String, recaptchaToken: String?, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInGuest")
        AuthV4Network.signIn(recaptchaToken, SignInGuestHandler(fApiName, listener))
    }

    /**
     * Path for ProviderType.AUTO: rebuilds the player saved under PLAYER_INFO_SERIALIZE and signs
     * in with it, with SignInPlayerHandler taking the same saved player.
     */
    private fun internalSignInPlayer(fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInPlayer")
        val localPlayerInfoValue = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val localPlayerInfo = AuthV4.PlayerInfo.deserialize(localPlayerInfoValue)

        // An unreadable saved value is overwritten and written to storage before the failure is
        // reported; onSignInFinish also clears isInProgressSign.
        if (localPlayerInfo == null) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null, fApiName, listener)
            return
        }

        AuthV4Network.signInPlayer(localPlayerInfo, SignInPlayerHandler(localPlayerInfo, fApiName, listener))
    }

    /**
     * The provider's own token and the player string go to the server sign-in, and
     * SignInProviderHandler receives the adapter together with fApiName and listener.
     */
    internal fun internalSignInProvider(provider : AuthV4ProviderAdapter, idpUserToken: String, player : String, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInProvider")
        AuthV4Network.signInIdp(provider, idpUserToken, player, SignInProviderHandler(fApiName, listener, provider))
    }

    /**
     * Ends setup with resultAPI. onSetupFail resets in-memory player state only for the
     * maintenance exit codes, so an agreement failure with any other code keeps it.
     */
    internal fun onAgreementFail(resultAPI : ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        onSetupFail(resultAPI)
    }

    /**
     * Runs at the end of every agreement path. It finds the "terms" entry for the current hive
     * country and decodes the JSON in its scheme's "agreement" query parameter. An age_gate_u13 of
     * 1 turns the U13 gate on, and privacy_list sets each hardware id flag. It then installs the
     * system UI visibility listener and resumes the setup coroutine with true.
     */
    private fun onAgreementFinish(agreedList : JSONArray, continuation : CancellableContinuation<Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        val hiveCountry = ConfigurationImpl.getHiveCountry()
        var scheme: String? = null

        // Only the first matching terms entry is used; array elements that are not JSON objects
        // are skipped.
        for (i in 0 until agreedList.length()) {
            val agreeItem = agreedList.optJSONObject(i)
            if (agreeItem == null) {
                continue
            }
            val agreeType = agreeItem.optString("type")
            val agreeCountry = agreeItem.optString("country")

            if (agreeType == "terms" && agreeCountry == hiveCountry) {
                scheme = agreeItem.optString("scheme")
                break
            }
        }

        // A missing or blank scheme skips decoding, leaving the age gate and hwIds as they were.
        if (scheme.isNullOrBlank() == false) {
            try {
                val agreementQueryParam = Uri.parse(scheme).getQueryParameter("agreement")
                // A failed parse, decode or JSON step throws into the catch below, where it is
                // only logged; setup still resumes with true.
                val agreement = agreementQueryParam?.let { with(StringUtil) { it.toByteArray().toBase64Decode(4) } }?.let { String(it) }?.let { JSONObject(it) }
                    ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")

                LoggerImpl.dL(AuthV4.TAG, "[Setup. Agreement Scheme (${hiveCountry}) ] : \n${agreement.toString(4)}\n")
                LoggerImpl.dR(AuthV4.TAG, "[Setup. Agreement Scheme (${hiveCountry}) ]")

                val item = agreement.optJSONObject("item")
                val ageGateU13 = item?.optInt("age_gate_u13")

                // Only the value 1 turns the gate on; this code never turns it off.
                if (ageGateU13 != null && ageGateU13 == 1) {
                    ConfigurationImpl.setAgeGateU13(true)
                }

                val privacyList = item?.optJSONObject("privacy_list")
                if (privacyList != null) {
                    // Each flag falls back to false when its key is missing from privacy_list, so
                    // a partial list disables the missing identifiers.
                    Android.hwIds[Android.HW_IDS_ANDROID_ID] = privacyList.optBoolean(Android.HW_IDS_ANDROID_ID, false)
                    Android.hwIds[Android.HW_IDS_IMEI] = privacyList.optBoolean(Android.HW_IDS_IMEI, false)
                    Android.hwIds[Android.HW_IDS_ADVERTISING_ID] = privacyList.optBoolean(Android.HW_IDS_ADVERTISING_ID, false)
                    Android.hwIds[Android.HW_IDS_IS_LIMIT_AD_TRACKING] = privacyList.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false)
                    Android.hwIds[Android.HW_IDS_VENDOR_ID] = privacyList.optBoolean(Android.HW_IDS_VENDOR_ID, false)
                    Android.hwIds[Android.HW_IDS_DEVICE_TOKEN] = privacyList.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false)
                    Android.hwIds[Android.HW_IDS_DEVICE_MODEL] = privacyList.optBoolean(Android.HW_IDS_DEVICE_MODEL, false)
                    Android.hwIds[Android.HW_IDS_MDN] = privacyList.optBoolean(Android.HW_IDS_MDN, false)
                    Android.hwIds[Android.HW_IDS_MCC] = privacyList.optBoolean(Android.HW_IDS_MCC, false)
                    Android.hwIds[Android.HW_IDS_MNC] = privacyList.optBoolean(Android.HW_IDS_MNC, false)

                    LoggerImpl.dL(AuthV4.TAG, "Setup. save privacy list : \n${Android.hwIds}")
                    LoggerImpl.dR(AuthV4.TAG, "Setup. save privacy list")
                }
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[Setup. onAgreementFinish exception]\n    Target Scheme : ${scheme}\n    $e\n")
            }
        }

        // The let block runs only when the recent activity has a window with a decor view, and the
        // listener is set on the UI thread; a null result means no decor view was found.
        val systemUiVisibilityCall = HiveActivity.recentActivity.window?.decorView?.let { decor ->
            HiveActivity.recentActivity.runOnUiThread {
                Util.setOnSystemUiVisibilityChangeListener(decor)
            }
            return@let Unit
        }

        if (systemUiVisibilityCall == null) {
            LoggerImpl.i(AuthV4.TAG, "setSystemUiVisibility is not call.")
        }

        // isActive keeps this from resuming a continuation that has already been cancelled or
        // resumed.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success<Boolean>(true))
        }
    }

    /**
     * Used when no agreement screen is shown. It reuses the agreed list stored from an earlier
     * run, or an empty array when none is stored or it cannot be parsed, so stored terms settings
     * are still applied.
     */
    private fun onAgreementNotShowFinish(continuation : CancellableContinuation<Boolean>) {
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreedList = if (agreedData == null || agreedData.isBlank()) {
            JSONArray()
        }
        else {
            try {
                JSONArray(agreedData)
            }
            catch (e : Exception) {
                JSONArray()
            }
        }

        onAgreementFinish(agreedList, continuation)
    }

    /**
     * Handles the agreement screen's results. It merges each item into the stored agreed list and
     * passes push consent to PushImpl. When anything was accepted, it saves the list and resets
     * the sent markers. It always marks the agreement as seen and finishes through
     * onAgreementFinish. A null list skips the merge but still finishes.
     */
    internal fun onAgreementUiResult(list: ArrayList<Agreement>?, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")

        // Starts from the list stored earlier; a corrupted stored value starts over from an empty
        // array.
        val value = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreementArray = if (value.isNullOrBlank()) {
            JSONArray()
        } else {
            try {
                JSONArray(value)
            } catch (e: Exception) {
                JSONArray()
            }
        }

        // category 에 따라 schema 값 저장
        if (list != null) {
            try {
                // 확인된 약관 결과를 저장
                var isAgreementFinish = false

                for (agreement in list) {
                    LoggerImpl.d(AuthV4.TAG, "[onAgreementResult] $agreement")

                    // An item with neither type nor scheme is skipped and does not count toward
                    // saving.
                    if (agreement.type.isNullOrBlank() && agreement.scheme.isNullOrBlank()) {
                        continue
                    }

                    val item = JSONObject()
                    item.put(HiveKeys.KEY_type, agreement.type)
                    item.put(HiveKeys.KEY_scheme, agreement.scheme)
                    item.put(HiveKeys.KEY_app_version, Android.getAppVersion())
                    item.put(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                    item.put(HiveKeys.KEY_country, agreement.country)
                    item.put(HiveKeys.KEY_language, Android.getLanguage())
                    item.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

                    // 같은 타입의 약관이 이미 저장되어 있는 지 확인
                    var isSameKind = false
                    // Example: stored [terms for country A, privacy]. A terms item for country B
                    // is appended. A new terms item for A replaces index 0, and a new privacy item
                    // replaces index 1.
                    if (agreementArray.length() > 0) {
                        var i = 0
                        val length: Int = agreementArray.length()
                        while (i < length) {
                            val prevAgreement = agreementArray.optJSONObject(i)
                            if (prevAgreement != null) {
                                if (prevAgreement.optString("type") == agreement.type) {
                                    if ("terms" == agreement.type) {
                                        // Terms 와 같이 여러개가 저장 될 수 있는 경우 Country 비교
                                        if (prevAgreement.optString("country") == agreement.country) {
                                            agreementArray.put(i, item)
                                            isSameKind = true
                                            break
                                        }
                                    } else {
                                        // 그 외 Terms 와 같이 개별로 한개만 저장 되는 경우 Type 값으로 덮어쓰기
                                        agreementArray.put(i, item)
                                        isSameKind = true
                                        break
                                    }
                                }
                            }
                            i++
                        }
                    }

                    if (!isSameKind) {
                        agreementArray.put(item)
                    }
                    // Set for every item that reaches this point, whether it was appended or
                    // replaced an entry.
                    isAgreementFinish = true

                    // A push parsing failure is logged for that item only; the loop and the save
                    // below still run.
                    try {
                        val scheme: String? = agreement.scheme
                        val uri = Uri.parse(scheme)
                        val parameterAgreement = uri.getQueryParameter("agreement")

                        var decodeString: JSONObject? = null
                        val base64Data = parameterAgreement?.toByteArray()
                        if (base64Data != null) {
                            val decodeByte = with(StringUtil) { base64Data.toBase64Decode() }
                            if (decodeByte != null) {
                                decodeString = JSONObject(String(decodeByte))
                            }
                        }

                        if (decodeString != null) {
                            val itemJson = decodeString.optJSONObject("item")
                            // Push settings go to PushImpl only when the decoded item has a "push"
                            // key; night_push defaults to false, and agreement.show is passed
                            // along.
                            if (itemJson != null && itemJson.has("push")) {
                                val push = itemJson.optBoolean("push", false)
                                val nightPush = itemJson.optBoolean("night_push", false)
                                PushImpl.onAgreement(agreement.show, Push.RemotePush(push, nightPush))
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                    }
                }

                // Nothing is saved when no item was accepted, so the stored list and sent markers
                // stay as they were.
                if (agreementArray.length() > 0 && isAgreementFinish) {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, agreementArray.toString())
                    // Each time a new list is saved, the sent-player list is emptied and both sent
                    // flags become "false".
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "false")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false")
                    Property.INSTANCE.writeProperties()

                    LoggerImpl.d(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }

        // 처음 실행 후 에이전트 메시지에 동의하였다고 체크
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()

        // The merged array is passed, not just the new items, so stored terms for the current
        // country are applied even when the screen returned none or the list was null.
        onAgreementFinish(agreementArray, cont)
    }

    /**
     * Posts the result to the main looper; with a null listener the result is only logged.
     */
    internal fun onCheckProviderFinish(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?, fApiName: String, listener: AuthV4.AuthV4CheckProviderListener?) {
        LoggerImpl.i(AuthV4.TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    /**
     * Failure, or success with no signed-in player, is posted straight to listener. The refresh
     * path below runs only on success and uses playerInfo as read at this call, not at completion.
     */
    internal fun onConnectFinish(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: " + conflictPlayer?.playerId)

        val savePlayerInfo: AuthV4.PlayerInfo? = playerInfo

        if (result.isSuccess && savePlayerInfo != null) {
            val playerIdList = ArrayList<Long>()
            playerIdList.add(savePlayerInfo.playerId)

            // On success the connect callback waits for getProfile to finish, which refreshes the
            // player's name and image before conflictPlayer is passed on.
            getProfile(playerIdList, ConnectFinishProfileListener(savePlayerInfo, fApiName, listener, conflictPlayer))
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

                listener?.onAuthV4Connect(result, conflictPlayer)
            }
        }
    }

    /**
     * Posts the result to the main looper; unlike onConnectFinish there is no follow-up request on
     * success.
     */
    internal fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

            listener?.onAuthV4Disconnect(result)
        }
    }

    /**
     * Maps the button pressed on the last maintenance notice to a result code. TIMEOVER, OPEN_URL,
     * EXIT and null or any other value end in a _DoExit code, which makes onSetupFail call
     * memoryReset. DONE gives AuthV4MaintenanceActionDone, which does not.
     */
    internal fun onMaintenanceFail(buttonAction: Auth.AuthMaintenanceActionType?) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")

        val result = when (buttonAction) {
            Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            else -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
        }
        onSetupFail(result)
    }

    /**
     * Clears in-memory sign state only for the four exit codes, then posts the failure with
     * autoSignIn false and no did or provider list. isSetup is not changed here.
     */
    private fun onSetupFail(resultApi: ResultAPI) {
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit  -> {
                memoryReset()
            }
            else -> {}
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    /**
     * On success it records isAutoSignIn and isSetup and passes HiveLifecycle an account built
     * from the cached player. On failure neither flag changes, yet the listener is still told the
     * computed autoSignIn, did and provider list.
     */
    private fun onSetupFinish(resultAPI: ResultAPI, autoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?, cachedPlayerInfo: AuthV4.PlayerInfo?) {
        val msg = """
            [Setup. onSetupFinish]
            isAutoSignIn : $autoSignIn
            did : $did
            providerList: ${providerTypeList.toString()}
        """.trimIndent()

        LoggerImpl.i(AuthV4.TAG, msg)

        if (resultAPI.isSuccess) {
            // Among the code here, only this line sets isSetup, and most entry points refuse to
            // run until it is true.
            this.isAutoSignIn = autoSignIn
            this.isSetup = true

            val account = HiveLifecycle.HiveAccount()
            account.vidType = "v4"
            account.vid = cachedPlayerInfo?.playerId.toString()
            account.did = cachedPlayerInfo?.did
            account.accessToken = cachedPlayerInfo?.playerToken

            HiveLifecycle.onSetupFinished(ConfigurationImpl.getProvidersFromHiveConfig(), account, did)
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, autoSignIn, did, providerTypeList)
        }
    }

    /**
     * Common exit for sign-in paths. Success with a player clears the in-progress flag, sets
     * isAutoSignIn and runs a device check; SignInCheckDeviceHandler then gets the listener,
     * player and result. AuthV4NeedSignIn first signs out, then reports a fresh AuthV4NeedSignIn.
     * Any other failure, or success with a null player, is posted as it is.
     */
    internal fun onSignInFinish(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: " + playerInfo?.playerId)

        if (result.isSuccess && playerInfo != null) {
            // Cleared before the device check starts, so another sign call can begin while the
            // check is still running.
            this.isInProgressSign = false
            this.isAutoSignIn = true

            // A player under the U13 age gate and a guest player are both flagged to
            // DeviceManagement.checkDevice in the same way.
            val isAgeU13OrGuest = Configuration.ageGateU13 || playerInfo.isGuest()

            DeviceManagement.checkDevice(HiveActivity.recentActivity, HiveLifecycle.account, isAgeU13OrGuest,
                SignInCheckDeviceHandler(listener, playerInfo, result, fApiName))
        }
        else {
            val code = result.code

            // Cleared before the signOut below, which would otherwise refuse to run and answer
            // AuthV4InProgress.
            this.isInProgressSign = false

            if (code == ResultAPI.Code.AuthV4NeedSignIn) {
                // The sign-out result is ignored; the listener always receives AuthV4NeedSignIn
                // together with the playerInfo passed in.
                signOut(object : AuthV4.AuthV4SignOutListener {
                    override fun onAuthV4SignOut(result: ResultAPI) {
                        val signInResult = ResultAPI(ResultAPI.Code.AuthV4NeedSignIn, "")
                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$signInResult")

                            listener?.onAuthV4SignIn(signInResult, playerInfo)
                        }
                    }
                })
            } else {
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

                    listener?.onAuthV4SignIn(result, playerInfo)
                }
            }
        }
    }

    /**
     * Only a successful sign-out clears isAutoSignIn and notifies HiveLifecycle; the result is
     * posted to the listener either way.
     */
    internal fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        when {
            result.isSuccess -> {
                this.isAutoSignIn = false
                HiveLifecycle.onSignOut()
            }
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

            listener?.onAuthV4SignOut(result)
        }
    }

    //
    // Setup
    //

    internal fun processAgreement(response: GetAgreement.GetAgreementResponse, cont: CancellableContinuation<Boolean>) {
        // Turns the agreement response into Agreement items and opens the agreement screen when at
        // least one of them is to be shown. Otherwise it finishes with the stored agreed list. A
        // failed response goes straight to that stored-list path.
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        // funnels
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val metaCheck = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val alert = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        val visited = metaCheck?.isNotBlank() == true
        alert.toBoolean()

        if (response.isSuccess()) {
            // Stored first, so onAgreementFinish matches the terms entry against this country.
            ConfigurationImpl.setHiveCountry(response.hiveCountry)
            val responseAgreementList = mutableListOf<Agreement>()
            response.agreementJSONArray?.let {
                if (it.length() > 0) {
                    for (i in 0 until it.length()) {
                        var item: JSONObject? = null
                        item = it.optJSONObject(i)

                        if (item != null) {
                            try {
                                val show = item.optBoolean("show")
                                // A missing or unknown view_mode string falls back to OPTION.
                                val viewMode: Agreement.ViewMode = Agreement.ViewMode.getViewMode(item.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                                var type: String? = null
                                //  - type - required
                                type = item.optString("type")
                                // A blank type throws into the catch below, which drops only this
                                // item and keeps the rest of the list.
                                if (type.isNullOrBlank()) {
                                    throw Exception("invalid agreement type: $type")
                                }

                                var url = item.optString("url")
                                var group_code = item.optString("group_code")
                                // A version of -1 marks an item whose response had no version.
                                var version = item.optInt("version", -1)
                                var reviewUrl: String? = null
                                reviewUrl = item.optString("review_url")

                                var scheme: String? = null
                                scheme = item.optString("scheme")

                                responseAgreementList.add(
                                    Agreement(
                                        did = "",
                                        country = response.hiveCountry,
                                        show = show,
                                        VIEWMODE = viewMode,
                                        type = type,
                                        url = url,
                                        groupCode = group_code,
                                        version = version,
                                        reviewUrl = reviewUrl,
                                        scheme = scheme
                                    )
                                )

                            } catch (e: Exception) {
                                LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                            }
                        }
                    }
                }
            }

            var agreementListForShow = mutableListOf<Agreement>()
            if (responseAgreementList.isNotEmpty()) {
                responseAgreementList.forEach {
                    // An item is shown when flagged show with a non-blank URL, or whenever it has
                    // a scheme. Example: show false, blank url, scheme set gives shown; show true,
                    // blank url, blank scheme gives not shown.
                    if ((it.show && !it.url.isNullOrBlank()) || !it.scheme.isNullOrBlank()) {
                        agreementListForShow.add(it)
                    }
                }
            }

            if (responseAgreementList.isNotEmpty() && agreementListForShow.isNotEmpty()) {
                // The agreement screen resumes the suspended setup step: true once the user has
                // agreed (through onAgreementUiResult), false on deny.
                HiveUiActivity.launch(HiveActivity.recentActivity, AgreementActivityLifecycle(ArrayList(agreementListForShow), cont))
                // Returning here leaves the continuation to the agreement screen; the stored-list
                // path below is not run as well.
                return
            }
        }

        onAgreementNotShowFinish(cont)
    }

    /**
     * Suspends the setup coroutine until the agreement step ends and returns the Boolean that the
     * agreement or maintenance path resumes with.
     */
    internal suspend fun processAgreementWithMaintenance(responseTriple : Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) = suspendCancellableCoroutine<Boolean> { cont ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

        val resultAPI = responseTriple.first
        val q = responseTriple.second
        val response = q.response
        val maintenanceList = responseTriple.third

        // A non-blank reviewUrl is saved even when the response failed; showTerms reads it later.
        if (response.reviewUrl.isNotBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        // Maintenance notices come first. The agreement flow then runs when the last notice of the
        // maintenance chain is dismissed.
        if (response.isSuccess() && maintenanceList.isNotEmpty()) {

            val dismissListener = MaintenanceDismissListener(response, cont)

            val r = createMaintenanceRunnable(
                    index = 0,
                    maintenanceInfoList = maintenanceList,
                    listener = dismissListener
            )

            // Posted so the notice activity is launched from the main thread; this coroutine stays
            // suspended meanwhile.
            mainLooperHandler.post(r)
        } else {
            // Without notices, or with a failed response, the agreement step runs at once and
            // resumes the continuation itself.
            processAgreement(response, cont)
        }
    }

    /**
     * Asks the server about the provider's account. ProviderGamerIdResultHandler receives the
     * result with provider, fApiName and listener.
     */
    internal fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")

        AuthV4Network.isGamerId(provider,
                ProviderGamerIdResultHandler(
                        provider = provider,
                        fApiName = fApiName,
                        listener = listener
                )
        )
    }

    /**
     * Same check for an auth key, reached from signInWithAuthKey after isInProgressSign has been
     * set.
     */
    private fun processGamerId(authKey: String, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")

        AuthV4Network.isGamerId(authKey,
                AuthKeyGamerIdResultHandler(
                        authKey = authKey,
                        fApiName = fApiName,
                        listener = listener
                )
        )
    }

    /**
     * Stores the provider type list from a successful IDP response. On failure idpList keeps its
     * earlier contents. hasGoogleProvider is reset either way and set again only by
     * processSignInType.
     */
    internal fun processGetIDPList(responseTriple: Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Get IDP List]")
        val resultAPI = responseTriple.first
        var q = responseTriple.second
        val pidList: ArrayList<AuthV4.ProviderType> = responseTriple.third

        hasGoogleProvider = false
        if (resultAPI.isSuccess) {
            idpList = pidList
        }
    }

    /**
     * Returns true to let setup continue: at once when there are no maintenance notices, or after
     * the notice chain through BlockedCountryDismissListener. A failed request ends setup through
     * onSetupFail and returns false.
     */
    internal suspend fun processProvisionBlockedCountry(
        responseTriple : Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>)
            = suspendCancellableCoroutine<Boolean> { cont ->
        val resultAPI = responseTriple.first
        val q = responseTriple.second
        val response = q.response
        val maintenanceList = responseTriple.third

        if (resultAPI.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")
            // maintenance

            if (maintenanceList.isNotEmpty()) {
                val r = createMaintenanceRunnable(
                        index = 0,
                        maintenanceInfoList = maintenanceList,
                        listener = BlockedCountryDismissListener(cont)
                )

                mainLooperHandler.post(r)
            } else {
                // isActive guards against resuming a continuation that was already cancelled.
                if (cont.isActive) cont.resume(true)
            }

        } else {
            LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : $response")
            LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")

            // Setup is ended here before the continuation is resumed with false, so the listener
            // already has the failure.
            onSetupFail(resultAPI)

            if (cont.isActive) cont.resume(false)
        }
    }

    /**
     * Applies a successful integration response: stores a non-blank did, resets the saved download
     * check, and marks agreements as sent before login. A failed response changes nothing.
     */
    internal fun processProvisionIntegration(responseTriple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")
        val resultAPI = responseTriple.first
        val q = responseTriple.second
        val response = q.response

        if (resultAPI.isSuccess) {
            if (!response.did.isNullOrBlank()) {
                // A blank did keeps the one stored earlier, which processSignInType requires.
                Property.INSTANCE.setValue(AuthV4Keys.DID, response.did)
            }

            AuthV4Verifier.saveCheckDownloadResult(false)
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true")
            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * Same flow as processProvisionBlockedCountry. A failure ends setup and returns false; success
     * returns true directly or after the notice chain through
     * IntegrationMaintenanceDismissListener.
     */
    internal suspend fun processProvisionIntegrationMaintenance(
        responseTriple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>)
            = suspendCancellableCoroutine<Boolean> { cont ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

        val resultAPI = responseTriple.first
        val maintenanceList = responseTriple.third

        if (resultAPI.isFailure) {
            onSetupFail(resultAPI)

            if (cont.isActive) cont.resume(false)
        } else {
            // maintenance

            if (maintenanceList.isNotEmpty()) {
                val r = createMaintenanceRunnable(
                        index = 0,
                        maintenanceInfoList = maintenanceList,
                        listener = IntegrationMaintenanceDismissListener(cont)
                )

                mainLooperHandler.post(r)
            } else {
                if (cont.isActive) cont.resume(true)
            }
        }
    }

    /**
     * Ends setup through onSetupFinish. A missing did gives AuthV4InvalidParamDid, and no cached
     * player with an empty idpList gives AuthV4InvalidResponseData; the later check overrides the
     * earlier one. Example: no did with a cached player is reported as AuthV4InvalidParamDid with
     * autoSignIn true, and isSetup stays false.
     */
    internal fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. processSignInType]")

        var resultAPI = ResultAPI()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        if (did.isNullOrBlank()) {
            resultAPI = ResultAPI(
                module = ResultAPI.NETWORK,
                resultCode = ResultAPI.Code.AuthV4InvalidParamDid,
                message = "did is null"
            )
        }

        val serializedPlayerInfo = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val cachedPlayerInfo = AuthV4.PlayerInfo.deserialize(serializedPlayerInfo)
        val isAutoSignIn = cachedPlayerInfo != null
        // With no readable cached player the stored value is overwritten and written to storage.
        if (!isAutoSignIn) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
        }

        if (!isAutoSignIn && idpList.isEmpty()) {
            resultAPI = ResultAPI(
                module = ResultAPI.RESPONSE_FAIL,
                resultCode = ResultAPI.Code.AuthV4InvalidResponseData
            )
        }

        // Recomputed from idpList whatever the result above.
        hasGoogleProvider = idpList.contains(AuthV4.ProviderType.GOOGLE)

        onSetupFinish(resultAPI, isAutoSignIn, did, idpList, cachedPlayerInfo)
    }

    /**
     * The "v4" argument tells PromotionImpl which auth version is asking for the download info.
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request promotion download info, for CPI")
        PromotionImpl.requestDownloadInfo("v4")
    }

    /**
     * Sends the add-download request only when AuthV4Verifier.checkDownload(true) allows it and
     * records the check as done after a successful response; a failed response records nothing.
     */
    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")
        if (AuthV4Verifier.checkDownload(true)) {
            val requestCreator = AuthV4Network.Provision.addDownload()
            val q = requestCreator.request() as AddDownload
            val response = q.response

            if (response.isSuccess()) {
                AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
    }


    /**
     * resolveConflictCallback16 to 21 are the same log-and-report helper. Each serves one early
     * return of resolveConflict, in order: not set up, sign in progress, no player, no conflict
     * player, no conflict provider, no adapter.
     */
    private fun resolveConflictCallback16(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback17(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback18(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback19(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback20(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun resolveConflictCallback21(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }


    /**
     * showAdultConfirmCallback39 to 41 serve showAdultConfirm's early returns: not set up, sign in
     * progress, no player.
     */
    private fun showAdultConfirmCallback39(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun showAdultConfirmCallback40(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun showAdultConfirmCallback41(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    /**
     * Used by showChatbotInquiry when setup has not run.
     */
    private fun showChatbotInquiryCallback36(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowChatbotInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowChatbotInquiry(result)
    }

    /**
     * Used by showInquiry when setup has not run.
     */
    private fun showInquiryCallback29(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(result)
    }

    /**
     * Used by showMyInquiry when setup has not run.
     */
    private fun showMyInquiryCallback31(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowMyInquiry(result)
    }

    /**
     * Builds its own INVALID_SESSION result with AuthV4ProviderNotSupportedMyInquiry rather than
     * taking one from the caller.
     */
    private fun showMyInquiryNestedCallback33(fApiName: String, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        val resultAPI = ResultAPI(module = ResultAPI.INVALID_SESSION, resultCode = ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
        listener.onAuthV4ShowMyInquiry(resultAPI)
    }

    /**
     * showProfileCallback25 to 27 serve showProfile's early returns: not set up, an invalid player
     * id, no signed-in player.
     */
    private fun showProfileCallback25(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    private fun showProfileCallback26(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    private fun showProfileCallback27(fApiName: String, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Need sign in first.")
        val resultAPI = ResultAPI(
            module = ResultAPI.INVALID_SESSION,
            resultCode = ResultAPI.Code.AuthV4NeedSignIn,
            message = "[showConflictSelection] Need sign in first."
        )
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
        listener.onAuthV4ShowProfile(resultAPI)
    }


    /**
     * Starts the provider's own login. AuthV4SignInProviderListener receives the login result with
     * the adapter, fApiName and listener.
     */
    private fun signInProvider(fApiName: String, providerType: ProviderType, listener: AuthV4SignInListener) {
        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val logMsg = "[SignInProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, logMsg)
            // With no adapter the failure is reported at once, without a login attempt.
            onSignInFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4NotSupportedProviderType,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        providerAdapter.login(AuthV4SignInProviderListener(providerAdapter, fApiName, listener))
    }

    /**
     * Fetches the provider's profile. AuthV4UploadProfileListener is given the provider, player
     * and handler, and handler receives a ResultAPI.
     */
    internal fun uploadProfile(
        playerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        handler: (ResultAPI) -> Unit
    ) {
        provider.getProfile(AuthV4UploadProfileListener(provider, playerInfo, handler))
    }

    /**
     * Clears in-memory sign state only. The saved player in Property and isSetup are untouched, so
     * a later AUTO sign-in can still find the saved player. Setting playerInfo to null also
     * refreshes HiveLifecycle.account through its setter.
     */
    internal fun memoryReset() {
        isAutoSignIn = false
        isInProgressSign = false
        playerInfo = null
        recentConflictPlayerInfo = null
    }


    fun onStart(activity: Activity) {
    }

    fun onStop(activity: Activity) {
    }

    /**
     * CANCELED with AuthV4CancelDialog is not one of the exit codes, so no memory reset happens.
     */
    fun onSetupCanceled() {
        val resultApi = ResultAPI(ResultAPI.CANCELED, Code.AuthV4CancelDialog, "")
        onSetupFail(resultApi)
    }

    /**
     * Checks in order: listener, setup, a signed-in player. It then sends the blacklist request
     * with that player as reAuthPlayer, and BlacklistCheckCallback receives isAppShouldShow, the
     * listener and the api name.
     */
    fun checkBlacklist(isAppShouldShow: Boolean, listener: AuthV4MaintenanceListener?) {
        // The caller's method name is captured for logging before any check, so every result is
        // logged under the public api name.
        val fApiName = LoggerImpl.getCallMethodName(2)
        // playerInfo is read once into a local, so the check and the request use the same player
        // even if the field changes meanwhile; most entry points below do the same.
        val pInfo = playerInfo

        // A null listener is only logged, as there is nobody to report to; the other entry points
        // follow the same rule.
        if (listener == null) {
            LoggerImpl.e(TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 setup first")
            val resultBlackList = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized,
                "[checkBlacklist] Need AuthV4 setup first"
            )
            mainLooperHandler.post { checkBlacklistResult(fApiName, resultBlackList, listener) }
            return
        }

        if (pInfo == null) {
            val logMsg = "[checkBlacklist] Need AuthV4 signIn first"
            LoggerImpl.w(TAG, logMsg)
            mainLooperHandler.post { checkBlacklistInvalidSession(logMsg, fApiName, listener) }
            return
        }

        AuthV4Network.blacklist(
            reAuthPlayer = pInfo,
            callback = BlacklistCheckCallback(isAppShouldShow, listener, fApiName)
        )
    }

    /**
     * Needs setup but no signed-in player. MaintenanceCheckCallback gets isAppShouldShow, the api
     * name and the listener.
     */
    fun checkMaintenance(isAppShouldShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkMaintenance] Need AuthV4 setup first.")
            val resultMaintenance = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                Code.AuthV4NotInitialized,
                "[checkMaintenance] Need AuthV4 setup first."
            )
            mainLooperHandler.post { checkMaintenanceResult(fApiName, resultMaintenance, listener) }
            return
        }

        AuthV4Network.Provision.getMaintenance(MaintenanceCheckCallback(isAppShouldShow, fApiName, listener))
    }

    /**
     * Starts the provider's login with ProviderCheckListener, which receives the adapter, fApiName
     * and listener. No signed-in player is required, and every failure goes through
     * onCheckProviderFinish.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        if (!isSetup) {
            val logMsg = "[checkProvider] Need AuthV4 setup first."
            LoggerImpl.w(TAG, logMsg)
            // This path neither reads nor sets isInProgressSign.
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        if (providerType == null) {
            val logMsg = "[checkProvider] ProviderType is null."
            LoggerImpl.w(TAG, logMsg)
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4InvalidProviderType,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val logMsg = "[checkProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, logMsg)
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4NotSupportedProviderType,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        providerAdapter.login(ProviderCheckListener(providerAdapter, fApiName, listener))
    }


    @Synchronized
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val pInfo = playerInfo
        if (listener == null) {
            LoggerImpl.e(TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            val logMsg = "[connect] Need AuthV4 setup first."
            LoggerImpl.w(TAG, logMsg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        if (providerType == null) {
            val logMsg = "[connect] ProviderType is null."
            LoggerImpl.w(TAG, logMsg)
            onConnectFinish(
                ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        Code.AuthV4InvalidProviderType,
                        logMsg
                ), null, fApiName, listener
            )
            return
        }

        // Checked before the player, so a call made during another sign gets IN_PROGRESS even when
        // no player is signed in.
        if (isInProgressSign) {
            val logMsg = "[connect] Sign is already in progress."
            LoggerImpl.w(TAG, logMsg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.AuthV4InProgress,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        if (pInfo == null) {
            val logMsg = "[connect] Need sign in first."
            LoggerImpl.w(TAG, logMsg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    Code.AuthV4NeedSignIn,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        // A provider already linked to this player is refused; it has to be disconnected before it
        // can be connected again.
        if (pInfo.providerInfoData[providerType] != null) {
            val logMsg = "[connect] this provider type is already connected, disconnect first."
            LoggerImpl.w(TAG, logMsg)
            onConnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4ProviderAlreadyConnected,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val logMsg = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, logMsg)
            isInProgressSign = false
            onConnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4InvalidProviderType,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        // Set only once every check has passed; the connect callbacks clear it again.
        isInProgressSign = true
        // ConnectListener receives the pInfo snapshot, not the live field.
        providerAdapter.login(ConnectListener(pInfo, providerAdapter, fApiName, listener))
    }


    /**
     * Runs the same checks as connect, but here the provider must already be linked. The
     * disconnect request goes straight to the server with the linked ProviderInfo, without a
     * provider login first.
     */
    @Synchronized
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val pInfo = playerInfo
        if (listener == null) {
            LoggerImpl.e(TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }

        if (!isSetup) {
            val logMsg = "[disconnect] Need AuthV4 setup first."
            LoggerImpl.w(TAG, logMsg)
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    logMsg
                ), fApiName, listener
            )
            return
        }

        if (providerType == null) {
            val logMsg = "[disconnect] ProviderType is null."
            LoggerImpl.w(TAG, logMsg)
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4InvalidProviderType,
                    logMsg
                ), fApiName, listener
            )
            return
        }

        if (isInProgressSign) {
            val logMsg = "[disconnect] Sign is already in progress."
            LoggerImpl.w(TAG, logMsg)
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.AuthV4InProgress,
                    logMsg
                ), fApiName, listener
            )
            return
        }

        if (pInfo == null) {
            val logMsg = "[disconnect] Need sign in first."
            LoggerImpl.w(TAG, logMsg)
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    Code.AuthV4NeedSignIn,
                    logMsg
                ), fApiName, listener
            )
            return
        }

        val providerInfo = pInfo.providerInfoData[providerType]
        if (providerInfo == null) {
            val logMsg = "[disconnect] this provider type is already disconnected, connect first."

            LoggerImpl.w(TAG, logMsg)
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4ProviderAlreadyDisconnected,
                    logMsg
                ), fApiName, listener
            )
            return
        }

        // Set only after every check passes; the disconnect callbacks clear it.
        isInProgressSign = true
        // Uses the pInfo snapshot taken at the start. DisconnectCallback also receives
        // providerType, fApiName and listener.
        AuthV4Network.disconnect(playerInfo = pInfo, providerInfo = providerInfo, callback = DisconnectCallback(pInfo, providerType, fApiName, listener))
    }


    /**
     * Checks neither setup nor listener. A missing session is reported at once on the calling
     * thread with an empty token instead of being posted.
     */
    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.i("[HiveTalkPlus] getHiveTalkPlusLoginToken")
        val pInfo = playerInfo
        if (pInfo != null) {
            AuthV4Network.getHiveTalkPlusLoginToken(pInfo, HiveTalkPlusLoginTokenCallback(listener))
        } else {
            LoggerImpl.w(TAG, "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session.")
            val resultApi = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn, "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session.")
            listener.onAuthV4GetHiveTalkPlusLoginToken(resultApi, "")
        }
    }

    /**
     * Fetches profiles for playerIdList with ProfileCallback, which receives the player snapshot.
     * An empty list is not refused here.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val pInfo = playerInfo
        if (listener == null) {
            LoggerImpl.e(TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[getProfile] Need AuthV4 setup first")
            val resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[getProfile] Need AuthV4 setup first")
            mainLooperHandler.post { getProfileCallbackOne(fApiName, resultAPI, listener) }
            return
        }
        
        if (pInfo == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")
            val resultAPI = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn, "[connect] Need sign in first.")
            mainLooperHandler.post { getProfileCallbackTwo(fApiName, resultAPI, listener) }
            return
        }

        if (playerIdList == null) {
            LoggerImpl.w(TAG, "[getProfile] player id list is null.")
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidPlayeridList, "[getProfile] player id list is null.")
            mainLooperHandler.post { getProfileCallbackThree(fApiName, resultAPI, listener) }
            return
        }

        AuthV4Network.ProfileApi.getPlayer(playerIdList, ProfileCallback(pInfo, fApiName, listener))
    }

    /**
     * Serves only FACEBOOK and VK. The provider's friend list fills providerFriendList, and a new
     * thread turns those UIDs into player ids through providerFriendsUidCallback. Other types fail
     * with NOT_SUPPORTED, reported directly on the calling thread.
     */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val pInfo = playerInfo
        // Looked up before any check, but a null adapter is reported only after the setup check.
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        // A shared mutable holder: ProviderFriendsCallback fills element, and the worker thread
        // reads it after the latch opens.
        val providerFriendList = Ref.ObjectRef<ArrayList<String>>().apply { element = arrayListOf() }
        if (listener == null) {
            val logMsg = "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null."
            LoggerImpl.e(TAG, logMsg)
            return
        }

        if (!isSetup) {
            val logMsg = "[getProviderFriendsList] Need AuthV4 setup first."
            LoggerImpl.w(TAG, logMsg)
            val resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, logMsg)
            mainLooperHandler.post { providerFriendsCallbackOne(fApiName, resultAPI, listener, providerType) }
            return
        }

        if (provider == null) {
            val logMsg = "[getProviderFriendsList] invalid ProviderType."
            LoggerImpl.w(TAG, logMsg)
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, logMsg)
            mainLooperHandler.post { providerFriendsCallbackTwo(fApiName, resultAPI, listener, providerType) }
            return
        }

        if (pInfo == null) {
            val logMsg = "[getProviderFriendsList] Need sign in first."
            LoggerImpl.w(TAG, logMsg)
            val resultAPI = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn, logMsg)
            mainLooperHandler.post { providerFriendsCallbackThree(fApiName, resultAPI, listener, providerType) }
            return
        }

        // The worker thread waits on the latch until the provider has delivered its friends.
        val countDownLatch = CountDownLatch(1)
        when(providerType){
            ProviderType.FACEBOOK, ProviderType.VK -> {
                provider.getFriends(ProviderFriendsCallback(providerFriendList, listener, providerType, countDownLatch))
                // A plain thread is used because providerFriendsUidCallback blocks on latches,
                // which keeps that waiting off the caller's thread.
                Thread{
                    providerFriendsUidCallback(countDownLatch, providerFriendList, pInfo, providerType, listener, fApiName)
                }.start()
            }
            else ->{
                val logMsg = "[getProviderFriendsList] try Other provider : Fail."
                LoggerImpl.w(TAG, logMsg)
                val resultAPI = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, logMsg)
                listener.onGetProviderFriendsList(resultAPI, providerType, null)
            }
        }
    }


    // region [public method]
    /**
     * 계정 상태 변경에 대한 listener를 등록합니다.
     *
     * @param listener [AuthV4.AuthV4CheckProviderListener] 계정 상태 변경에 대한 callback
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        // The local TAG shadows the imported one and serves as a message prefix, which is why the
        // log call names AuthV4.TAG explicitly.
        val TAG = "[setProviderChangedListener]"
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "$TAG AuthV4SignInListener is null")
            return
        }

        checkProviderListener = listener
    }

    fun setCheckProviderListener(checkProviderListener: AuthV4CheckProviderListener?) {
        // Unlike setProviderChangedListener, a null argument is stored and clears the listener.
        this.checkProviderListener = checkProviderListener
    }

    /**
     * AuthV4 초기화
     * @param setupListener [AuthV4.AuthV4SetupListener]
     */
    fun setup(setupListener: AuthV4SetupListener?) {
        // The setup pipeline (setupFlow) runs off the main thread; its result reaches the listener
        // on the main thread.
        setupScope.launch { setupFlow(setupListener) }
    }

    /**
     * 충돌한 계정 중 선택한 계정으로 진행
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        // Picks between the signed-in player and the conflicting one. Checks run in order:
        // listener, setup, sign in progress, signed-in player, a conflict player with providers, a
        // non-null conflict ProviderInfo. Every failure goes through onSignInFinish with no
        // player.
        val TAG = "[selectConflict]"
        val fApiName = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "$TAG AuthV4SignInListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "$TAG Need AuthV4 setup first.")
            onSignInFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "$TAG Need AuthV4 setup first."), null, fApiName, listener)
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "$TAG Sign is already in progress.")
            onSignInFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "$TAG Sign is already in progress."), null, fApiName, listener)
            return
        }
        if (localPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "$TAG Need sign in first.")
            onSignInFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "$TAG Need sign in first."), null, fApiName, listener)
            return
        }
        // Also catches a conflict player whose provider map is empty.
        if (conflictPlayerInfo?.providerInfoData.isNullOrEmpty()) {
            LoggerImpl.w(AuthV4.TAG, "$TAG Conflict PlayerInfo is null.")
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "$TAG Conflict PlayerInfo is null."), null, fApiName, listener)
            return
        }

        var conflictProviderInfo: ProviderInfo? = null

        // Takes the first non-null ProviderInfo in the map's iteration order; if the conflict
        // player has several providers, the rest play no part.
        for (providerInfo in conflictPlayerInfo!!.providerInfoData.values) {
            if (providerInfo != null) {
                conflictProviderInfo = providerInfo
                break
            }
        }

        if (conflictProviderInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "$TAG Conflict ProviderInfo is null. ")
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "$TAG Conflict ProviderInfo is null. "), null, fApiName, listener)
            return
        }

        // Set before branching; if the switch path finds a provider with no adapter,
        // onSignInFinish clears it again.
        isInProgressSign = true

        // Example: signed in as player 100 with conflict player 200. selectedPlayerId 100 keeps
        // player 100 and binds the provider; any other id, 200 or not, switches to the conflicting
        // provider.
        if (localPlayerInfo.playerId == selectedPlayerId) { // 현 로그인 player 선택
            internalSelectConflictBind(localPlayerInfo, conflictPlayerInfo, conflictProviderInfo!!, fApiName, listener)
        } else { // 기존 player 선택
            internalSelectConflictSwitch(localPlayerInfo, conflictProviderInfo!!, fApiName, listener)
        }
    }

    /**
     * Returns the localized display name from Resource for ten provider types. A type not listed
     * here, or a resource that returns null, gives an empty string, because a null result skips
     * the inner return and falls through.
     */
    fun providerTypeToString(type: AuthV4.ProviderType): String {
        if (type == AuthV4.ProviderType.HIVE) {
            Resource.getString("hive_authv4impl_provider_type_hive")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.FACEBOOK) {
            Resource.getString("hive_authv4impl_provider_type_facebook")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.GOOGLE) {
            Resource.getString("hive_authv4impl_provider_type_googleplay")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.LINE) {
            Resource.getString("hive_authv4impl_provider_type_line")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.QQ) {
            Resource.getString("hive_authv4impl_provider_type_qq")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.VK) {
            Resource.getString("hive_authv4impl_provider_type_vk")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.WECHAT) {
            Resource.getString("hive_authv4impl_provider_type_wechat")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.WEVERSE) {
            Resource.getString("hive_authv4impl_provider_type_weverse")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.APPLE) {
            Resource.getString("hive_authv4impl_provider_type_apple")?.apply {
                return this
            }
        } else if (type == AuthV4.ProviderType.SIGNIN_APPLE) {
            Resource.getString("hive_authv4impl_provider_type_signinwithapple")?.apply {
                return this
            }
        }
        return ""
    }

    /**
     * Opens the chatbot inquiry once setup has run. A player with a HIVE provider but no stored
     * member session fetches a session first. A player without a HIVE provider, or no player at
     * all, opens the screen directly.
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val TAG = AuthV4.TAG
        val fApiName = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo

        if (null == listener) {
            LoggerImpl.e(TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showChatbotInquiry] Need AuthV4 setup first.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showChatbotInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post { showChatbotInquiryCallback36(fApiName, result, listener) }
            return
        }

        val hiveProviderInfo = localPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // 멤버 세션이 없으면 먼저 세션을 받아온 뒤 문의 화면을 연다
        if (null != hiveProviderInfo && memberSession.isNullOrBlank()) {
            // The fetched sessions are stored before the inquiry opens; a failed fetch is reported
            // to the listener instead.
            AuthV4Network.Membership.getSession(localPlayerInfo, ChatbotInquiryHandler(fApiName, additionalInfo, listener))
        } else {
            internalShowChatbotInquiry(fApiName, additionalInfo, listener)
        }
    }


    /**
     * 계정 재설정
     */
    fun reset() {

        // Reset signs out, then clears the stored and in-memory state whatever the sign-out result.
        signOut(ResetSignOutListener())
    }

    /**
     * 계정 충돌 해결
     *
     * @see AuthV4.resolveConflict
     * @param listener [AuthV4ResolveConflictListener]
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        // Checks in order: listener, setup, sign in progress, signed-in player, a conflict player
        // with providers, a non-null conflict provider. Each early return posts its result through
        // Android.runOnMainThread with its own callback helper.
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")
        val TAG = AuthV4.TAG
        val fApiName = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo

        if (null == listener) {
            LoggerImpl.e(TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[resolveConflict] Need AuthV4 setup first.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[resolveConflict] Need AuthV4 setup first.")
            Android.runOnMainThread { resolveConflictCallback16(fApiName, result, listener) }
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[resolveConflict] Sign is already in progress.")
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[resolveConflict] Sign is already in progress.")
            Android.runOnMainThread { resolveConflictCallback17(fApiName, result, listener) }
            return
        }

        if (null == localPlayerInfo) {
            LoggerImpl.w(TAG, "[resolveConflict] Need sign in first.")
            val result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[resolveConflict] Need sign in first.")
            Android.runOnMainThread { resolveConflictCallback18(fApiName, result, listener) }
            return
        }

        if (null == conflictPlayerInfo || conflictPlayerInfo.providerInfoData.isEmpty()) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict PlayerInfo is null.")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict PlayerInfo is null.")
            Android.runOnMainThread { resolveConflictCallback19(fApiName, result, listener) }
            return
        }

        var conflictProviderInfo: ProviderInfo? = null
        for (providerInfo in conflictPlayerInfo.providerInfoData.values) {
            if (null != providerInfo) {
                conflictProviderInfo = providerInfo
                break
            }
        }

        if (null == conflictProviderInfo) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict ProviderInfo is null. ")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict ProviderInfo is null. ")
            Android.runOnMainThread { resolveConflictCallback20(fApiName, result, listener) }
            return
        }
        // Taken from the first non-null ProviderInfo of the conflict player, the same choice
        // selectConflict makes.
        val conflictProviderType = conflictProviderInfo!!.providerType

        // Cleared by ResolveConflictLogoutListener when the provider's logout completes.
        isInProgressSign = true

        val adapter = AuthV4ProviderAdapter.getInstance(conflictProviderType)
        if (null == adapter) {
            val errorMsg = "[resolveConflict] this provider type is invalid. : $conflictProviderType"
            LoggerImpl.w(TAG, errorMsg)
            // The flag set just above is cleared again, since no logout will start.
            isInProgressSign = false
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, errorMsg)
            Android.runOnMainThread { resolveConflictCallback21(fApiName, result, listener) }
            return
        }

        // Resolving the conflict here means only logging out the conflicting provider. SUCCESS is
        // reported once logout finishes, whatever the logout result.
        adapter.logout(ResolveConflictLogoutListener(conflictProviderType, fApiName, listener))
    }

    /**
     * 성인 인증 화면 표시
     *
     * @param listener [AuthV4AdultConfirmListener]
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        // Needs setup, no sign in progress and a signed-in player; each failure is posted through
        // its own callback helper.
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showAdultConfirm] need setup first")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first")
            mainLooperHandler.post { showAdultConfirmCallback39(fApiName, result, listener) }
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.")
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[selectConflict] Sign is already in progress.")
            mainLooperHandler.post { showAdultConfirmCallback40(fApiName, result, listener) }
            return
        }

        // Read after the in-progress check; this snapshot is what AdultConfirmLifecycle receives.
        val localPlayerInfo = playerInfo
        if (localPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Need sign in first.")
            val result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first.")
            mainLooperHandler.post { showAdultConfirmCallback41(fApiName, result, listener) }
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        // Launched from the most recently tracked activity; the dialog reports its result and
        // finishes that activity.
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, AdultConfirmLifecycle(localPlayerInfo, fApiName, listener))
    }

    /**
     * A null list leaves the stored list as it was. Any other list, empty included, replaces the
     * one in the hivecore Configuration.
     */
    fun setFacebookPermission(permission: List<String>?) {
        if (permission == null) {
            return
        }
        com.prilerex.hivecore.Configuration.facebookPermissionList = permission
    }

    /**
     * 권한 데이터 요청
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // No setup or listener check is done; PermissionImpl handles the request whatever the
        // AuthV4 state.
        val fApiName = LoggerImpl.getCallMethodName(2)
        // The relay maps the skip and in-progress codes to success, logs the result and passes
        // it on with the data.
        PermissionImpl.requestPermissionViewData(PermissionViewDataRelay(fApiName, listener))
    }
    // endregion

    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        // Opens the conflict selection screen. Each data map is matched by its player_id: one for
        // the signed-in player becomes bindData, one for the conflict player becomes finalData,
        // and a map that matches neither is ignored. The resulting pair chooses the view and fills
        // the post body's data array.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fSignInPlayerInfo = playerInfo
        val fRecentConflictPlayerInfo = recentConflictPlayerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            val needInitializeMsg = "[showConflictSelection] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, needInitializeMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    needInitializeMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        if (isInProgressSign) {
            val inProgressMsg = "[showConflictSelection] Sign is already in progress"
            LoggerImpl.w(AuthV4.TAG, inProgressMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress,
                    inProgressMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        if (fSignInPlayerInfo == null) {
            val sessionMismatchMsg =
                "[showConflictSelection] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, sessionMismatchMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    sessionMismatchMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        if (fRecentConflictPlayerInfo == null) {
            val invalidConflictPlayerInfo =
                "[showConflictSelection] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, invalidConflictPlayerInfo)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    invalidConflictPlayerInfo
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        // Only both maps being null is refused here; one null map is allowed and just contributes
        // nothing.
        if (currentPlayerData == null && conflictPlayerData == null) {
            val invalidConflictPlayerInfo =
                "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
            LoggerImpl.w(AuthV4.TAG, invalidConflictPlayerInfo)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    invalidConflictPlayerInfo
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        // firstNotNullOfOrNull picks the first non-null ProviderInfo, the same choice
        // selectConflict makes.
        val conflictProviderInfo =
            fRecentConflictPlayerInfo.providerInfoData.firstNotNullOfOrNull { it.value }
        if (conflictProviderInfo == null) {
            val invalidConflictPlayerInfo =
                "[showConflictSelection] Conflict ProviderInfo is null. "
            LoggerImpl.w(AuthV4.TAG, invalidConflictPlayerInfo)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    invalidConflictPlayerInfo
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        val recentProviderType = conflictProviderInfo.providerType

        // Set before the body is built; the exception path below reports through onSignInFinish,
        // which clears it again.
        isInProgressSign = true

        val recentDid = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonPostData = JSONObject().putCI()

        var bindData: JSONObject? = null
        var finalData: JSONObject? = null
        try {
            // player_id has to be a Long. A missing key or another type, such as an Int 5, makes
            // the cast throw, and the catch below reports it as AuthV4JsonException.
            currentPlayerData?.let { jsonData ->
                (jsonData["player_id"] as Long).let { playerId ->
                    when {
                        // If both players had the same id, this branch wins because it is checked
                        // first.
                        fSignInPlayerInfo.playerId == playerId -> {
                            bindData = Android.mapToJSON(jsonData) as JSONObject
                        }

                        fRecentConflictPlayerInfo.playerId == playerId -> {
                            finalData = Android.mapToJSON(jsonData) as JSONObject
                        }
                    }
                }
            }

            conflictPlayerData?.let { jsonData ->
                (jsonData["player_id"] as Long).let { playerId ->
                    when {
                        fSignInPlayerInfo.playerId == playerId -> {
                            bindData = Android.mapToJSON(jsonData) as JSONObject
                        }

                        fRecentConflictPlayerInfo.playerId == playerId -> {
                            finalData = Android.mapToJSON(jsonData) as JSONObject
                        }
                    }
                }
            }

            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                .put(HiveKeys.KEY_did, recentDid)
                .put(HiveKeys.KEY_sdk_version, "4.16.0.3")
                .put(HiveKeys.KEY_os_version, Android.getOSVersion())
                .put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                .put(HiveKeys.KEY_os, Platform.platform)
                .put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                .put(HiveKeys.KEY_country, Android.getCountry())
                .put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                .put(
                    HiveKeys.KEY_view_id,
                    // the view depends on which of the two players the given data belongs to
                    when {
                        // Example: the signed-in id and the conflict id both matched, giving "bs"
                        // with two objects in data. Only the signed-in id matched gives "bind",
                        // and only the conflict id gives "switch". Neither matched throws and ends
                        // the call.
                        bindData != null && finalData != null -> {
                            "bs"
                        }

                        bindData != null && finalData == null -> {
                            "bind"
                        }

                        bindData == null && finalData != null -> {
                            "switch"
                        }

                        else -> throw Exception("currentPlayerData and conflictPlayerData are invaild.")
                    }
                )
                .put(
                    HiveKeys.KEY_data,
                    JSONArray().apply {
                        // bindData always comes before finalData in the data array, whichever map
                        // it came from.
                        bindData?.let {
                            put(it)
                        }

                        finalData?.let {
                            put(it)
                        }
                    }
                )
        } catch (e: Exception) {
            if (Configuration.useLog) {
                e.printStackTrace()
            }

            val jsonPostDataExceptionMsg = "[selectLogin] invalid post data: $e"
            LoggerImpl.w(AuthV4.TAG, jsonPostDataExceptionMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4JsonException,
                    jsonPostDataExceptionMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        val fJsonPostData = jsonPostData.toString()

        // ConflictSelectionLifecycle receives the post body, the conflicting provider type, the
        // api name and the listener.
        val launchCallback =
            ConflictSelectionLifecycle(
                postData = fJsonPostData,
                conflictProviderType = recentProviderType,
                fApiName = fApiName,
                listener = listener
            )

        // The conflict choice is made in the UI activity, and ConflictSelectionLifecycle reports
        // the outcome to the listener.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            launchCallback
        )
    }


    /**
     * Checks neither setup nor a signed-in player and uses HiveLifecycle.account as it stands.
     */
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        // With no signed-in player the log-out option counts as visible, the same as for a guest
        // or under the U13 age gate read from the hivecore Configuration.
        val isLogOutOptionVisible =
            com.prilerex.hivecore.Configuration.ageGateU13 || playerInfo?.isGuest() ?: true
        DeviceManagement.show(
            HiveActivity.recentActivity,
            HiveLifecycle.account,
            isLogOutOptionVisible,
            ShowDeviceManagementCallback(listener)
        )
    }

    /**
     * Opens another player's profile page. Setup and the player id are checked before the
     * signed-in player, and each failure is posted through its own callback helper.
     */
    fun showProfile(
        playerId: Long,
        listener: AuthV4.AuthV4ShowProfileListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fSignInPlayerInfo = playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            val needInitializeMsg = "[showProfile] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, needInitializeMsg)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                needInitializeMsg
            )
            mainLooperHandler.post { showProfileCallback25(fApiName, result, listener) }
            return
        }

        // Zero and negative ids are refused before the signed-in player is checked.
        if (playerId <= 0L) {
            val invalidPlayerId = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(AuthV4.TAG, invalidPlayerId)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                invalidPlayerId
            )
            mainLooperHandler.post { showProfileCallback26(fApiName, result, listener) }
            return
        }

        if (fSignInPlayerInfo != null) {
            val hiveProviderInfo = fSignInPlayerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
            val hiveSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
            // A HIVE player with no stored session fetches one first through ShowProfileCallback.
            // Otherwise the profile opens at once from the recent activity.
            if (hiveProviderInfo != null && hiveSession.isNullOrBlank()) {
                AuthV4Network.Membership.getSession(
                    fSignInPlayerInfo,
                    ShowProfileCallback(
                        fApiName = fApiName,
                        localPlayerInfo = fSignInPlayerInfo,
                        playerId = playerId,
                        listener = listener,
                    )
                )
            } else {
                internalShowProfile(
                    fApiName = fApiName,
                    activity = HiveActivity.recentActivity,
                    playerInfo = fSignInPlayerInfo,
                    targetPlayerId = playerId,
                    listener = listener
                )
            }
        } else {
            mainLooperHandler.post { showProfileCallback27(fApiName, listener) }
        }
    }

    /**
     * Opens the inquiry screen after setup; a signed-in player is not required.
     */
    fun showInquiry(
        listener: AuthV4.AuthV4ShowInquiryListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fSignInPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (!isSetup) {
            val needInitializeMsg = "[showInquiry] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, needInitializeMsg)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                needInitializeMsg
            )
            mainLooperHandler.post { showInquiryCallback29(fApiName, result, listener) }
            return
        }

        val showInquiryProviderInfo = fSignInPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        // Opens directly when there is no HIVE provider, which includes having no player, or when
        // a member session is already stored. Only a HIVE player without a session fetches one
        // first.
        if (showInquiryProviderInfo == null || !memberSession.isNullOrBlank()) {
            return internalShowInquiry(
                fApiName = fApiName,
                listener = listener
            )
        }

        // fSignInPlayerInfo cannot be null here, because a non-null HIVE provider was read from it
        // above.
        AuthV4Network.Membership.getSession(
            fSignInPlayerInfo!!,
            ShowInquiryCallback(
                fApiName = fApiName,
                listener = listener
            )
        )
    }

    /**
     * Opens the user's own inquiry list after setup, fetching a member session first when none is
     * stored.
     */
    fun showMyInquiry(
        listener: AuthV4.AuthV4ShowMyInquiryListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fSignInPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }

        if (!isSetup) {
            val needInitializeMsg = "[showMyInquiry] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, needInitializeMsg)
            val result = ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                needInitializeMsg
            )
            mainLooperHandler.post { showMyInquiryCallback31(fApiName, result, listener) }
            return
        }

        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        // A stored member session opens the screen even with no signed-in player.
        if (!memberSession.isNullOrBlank()) {
            return internalShowMyInquiry(
                fApiName = fApiName,
                listener = listener
            )
        }

        // With no signed-in player or no HIVE provider, the result is
        // AuthV4ProviderNotSupportedMyInquiry.
        fSignInPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)?.let {
            AuthV4Network.Membership.getSession(
                fSignInPlayerInfo,
                ShowMyInquiryCallback(
                    fApiName = fApiName,
                    listener = listener
                )
            )
        } ?: mainLooperHandler.post { showMyInquiryNestedCallback33(fApiName, listener) }
    }

    /**
     * Opens the sign-in screen when no session exists. Checks run in order: listener, setup, sign
     * in progress, then neither a saved nor an in-memory player. The screen gets a JSON body built
     * from app, device and locale data plus the stored agreements.
     */
    fun showSignIn(
        listener: AuthV4.AuthV4SignInListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            val needInitializeMsg = "[showSignIn] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, needInitializeMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    needInitializeMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        if (isInProgressSign) {
            val inProgressMsg = "[showSignIn] Sign is already in progress"
            LoggerImpl.w(AuthV4.TAG, inProgressMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress,
                    inProgressMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        val savePlayerInfoData = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        // Refuses while a player is saved or signed in; unlike signIn there is no AUTO case to let
        // a saved session through.
        if (AuthV4.PlayerInfo.deserialize(savePlayerInfoData) != null || playerInfo != null) {
            val sessionMismatchMsg =
                "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
            LoggerImpl.w(AuthV4.TAG, sessionMismatchMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4SessionExist,
                    sessionMismatchMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        isInProgressSign = true

        val recentDid = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonPostData = JSONObject().putCI()

        val legalData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // A missing or unparsable agreed list is sent as JSON null rather than failing the call.
        val agreements = try {
            if (legalData.isNullOrBlank()) {
                null
            } else {
                JSONArray(legalData)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }

        try {
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                .put(HiveKeys.KEY_did, recentDid)
                .put(HiveKeys.KEY_sdk_version, "4.16.0.3")
                .put(HiveKeys.KEY_os_version, Android.getOSVersion())
                .put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                .put(HiveKeys.KEY_os, Platform.platform)
                .put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                .put(HiveKeys.KEY_country, Android.getCountry())
                .put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                .put(HiveKeys.KEY_agreement, agreements ?: JSONObject.NULL)
        } catch (e: Exception) {
            val jsonPostDataExceptionMsg = "[showSignIn] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, jsonPostDataExceptionMsg)
            return onSignInFinish(
                result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4JsonException,
                    jsonPostDataExceptionMsg
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
        }

        val fJsonPostData = jsonPostData.toString()

        val launchCallback =
            AuthV4ShowSignInCallback(
                postData = fJsonPostData,
                fApiName = fApiName,
                listener = listener
            )

        // Sign-in continues in the UI activity. The listener is answered through
        // AuthV4ShowSignInCallback, not by this method.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            launchCallback
        )
    }


    /**
     * Opens the terms screen after setup. Only one terms screen can be open at a time, guarded by
     * isInProgressTerms rather than isInProgressSign.
     */
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?){
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.")

            val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    "[showTerms] Need AuthV4 setup first."
            )
            mainLooperHandler.post { listener.onAuthV4ShowTerms(result) }
            return
        }

        // This result is delivered at once on the calling thread, while the not-set-up result
        // above is posted to the main looper.
        if (isInProgressTerms) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] is in progress.")

            val result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.AuthV4InProgress,
                    "[showTerms] is in progress."
            )
            listener.onAuthV4ShowTerms(result)
            return
        }

        isInProgressTerms = true

        // The reviewUrl saved by processAgreementWithMaintenance; null if none was ever stored.
        val reviewUrl : String? = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL)
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: ${reviewUrl}")

        val hiveActivity = HiveActivity.recentActivity

        // The terms dialog reports its result when it closes; isInProgressTerms is cleared when
        // its activity is destroyed.
        val launchCallback = AuthV4ShowTermsCallback(reviewUrl, fApiName, listener)

        HiveUiActivity.launch(hiveActivity, launchCallback)
    }

    /**
     * Sign-in without a web token, so a GUEST sign-in goes through the reCAPTCHA path.
     */
    @Synchronized
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        this.signIn(providerType, null, listener)
    }

    /**
     * Entry point for every sign-in type. Checks run in order: listener, setup, sign in progress,
     * then the saved session. Any type but AUTO needs no saved player, and AUTO needs one.
     * Example: saved player with GOOGLE gives AuthV4SessionExist, no saved player with AUTO gives
     * AuthV4SessionNotExist, and a saved player with AUTO goes to internalSignInPlayer.
     */
    @Synchronized
    fun signIn(providerType: ProviderType, tokenFromWeb: String?, listener: AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[SignIn] Need AuthV4 setup first")

            val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    "[SignIn] Need AuthV4 setup first"
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[SignIn] Sign is already in progress")

            val result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.AuthV4InProgress,
                    "[SignIn] Sign is already in progress"
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        val playerInfoRemain : PlayerInfo? = PlayerInfo.deserialize(Property.INSTANCE.getValue(PLAYER_INFO_SERIALIZE))

        if (null != playerInfoRemain && providerType != AUTO) {
            LoggerImpl.w(TAG, "[SignIn] Exist remain session. please SignOut first.")

            val result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4SessionExist,
                    "[SignIn] Exist remain session. please SignOut first."
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        if (null == playerInfoRemain && providerType == AUTO) {
            LoggerImpl.w(TAG, "[SignIn] Does not exist remain session. please SignIn Provider.")

            val result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4SessionNotExist,
                    "[SignIn] Does not exist remain session. please SignIn Provider."
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        // Set only after every check has passed, so the early failures above leave the flag
        // untouched apart from onSignInFinish clearing it.
        isInProgressSign = true

        when(providerType){
            GUEST -> {
                // A non-blank web token skips reCAPTCHA. Otherwise guest sign-in always goes
                // ahead: a missing Google provider continues with a null token, and a reCAPTCHA
                // error with whatever token came back, instead of failing.
                if(tokenFromWeb.isNullOrBlank()){
                    // The Google adapter is used here only to run reCAPTCHA before the guest
                    // sign-in.
                    val googleProvider = AuthV4ProviderAdapter.getInstance(GOOGLE)
                    if(googleProvider == null){
                        internalSignInGuest(fApiName, null, listener)
                        LoggerImpl.w(TAG, "[reCAPTCHA] Google Provider is null.")
                        return
                    }

                    // AuthV4SignInGuestCallback receives the reCAPTCHA outcome together with
                    // fApiName and listener.
                    googleProvider.executeRecaptcha(AuthV4SignInGuestCallback(fApiName, listener))

                } else {
                    LoggerImpl.d(TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                    internalSignInGuest(fApiName, tokenFromWeb, listener)
                }
            }
            AUTO -> internalSignInPlayer(fApiName, listener)
            else -> signInProvider(fApiName, providerType, listener)
        }
    }

    /**
     * Signs in with a server auth key instead of a provider. A blank key and any saved player are
     * refused, and the key is then checked through processGamerId.
     */
    @Synchronized
    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[SignInWithName] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[SignInWithName] Need AuthV4 setup first")

            val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    "[SignInWithName] Need AuthV4 setup first"
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[SignInWithName] Sign is already in progress")

            val result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.AuthV4InProgress,
                    "[SignInWithName] Sign is already in progress"
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        if (authKey.isNullOrBlank()) {
            val message = "[SignInProvider] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.w(TAG, message)

            val result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4InvalidParam,
                    message
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        val playerInfoRemain : PlayerInfo? = PlayerInfo.deserialize(Property.INSTANCE.getValue(PLAYER_INFO_SERIALIZE))

        // Any saved player blocks this call; there is no AUTO case as in signIn.
        if (null != playerInfoRemain) {
            LoggerImpl.w(TAG, "[SignIn] Exist remain session. please SignOut first.")

            val result = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4SessionExist,
                    "[SignIn] Exist remain session. please SignOut first."
            )
            onSignInFinish(result, null, fApiName, listener)
            return
        }

        isInProgressSign = true

        // Hands over to the authKey overload of processGamerId, whose handler receives the key,
        // api name and listener.
        processGamerId(authKey, fApiName, listener)
    }

    /**
     * Signs out from every provider once the usual checks pass; the providers' results reach the
     * listener through AuthV4SignOutProviderListener.
     */
    @Synchronized
    fun signOut(listener: AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[signOut] Need AuthV4 setup first")

            val result = ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    Code.AuthV4NotInitialized,
                    "[signOut] Need AuthV4 setup first"
            )
            onSignOutFinish(result, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[signOut] Sign is already in progress")

            val result = ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    Code.AuthV4InProgress,
                    "[signOut] Sign is already in progress"
            )
            onSignOutFinish(result, fApiName, listener)
            return
        }

        // This flag blocks every other sign call until the provider logouts report back.
        isInProgressSign = true;

        // The player is removed from memory and from storage before any provider logs out, so the
        // local session is gone even if a provider logout fails.
        playerInfo = null;
        Property.INSTANCE.setValue(PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()

        // Clears isInProgressSign again once every provider has logged out.
        val signOutCallback = AuthV4SignOutProviderListener(fApiName, listener)

        AuthV4ProviderAdapter.allLogout(signOutCallback)
    }

    /**
     * Agreement item carried to the agreement screen through a Parcel. writeToParcel and
     * readFromParcel must stay in the same field order: did, country, show, view mode value, type,
     * url, groupCode, version, reviewUrl, scheme.
     */
    class Agreement : DataModel, Parcelable {

        /**
         * Written to the parcel as its string value. getViewMode maps that back and returns null
         * for a null or unknown string.
         */
        enum class ViewMode(val value : String) {
            REQUIRE("require"),
            OPTION("option"),
            ;

            companion object {
                /**
                 * Filled once from values(), so each lookup by wire string is a single map read.
                 */
                private val map = HashMap<String, ViewMode>()
                init {
                    values().forEach { map[it.value] = it }
                }

                fun getViewMode(key : String?) : ViewMode? {
                    return map[key]
                }
            }
        }

        var did                 : String?       = null
        var country             : String?       = null
        /**
         * Stored in the parcel as 1 for true and 0 for false.
         */
        var show                : Boolean       = false
        var VIEWMODE            : ViewMode?     = null
        var type                : String?       = null
        var url                 : String?       = null
        var groupCode           : String?       = null
        /**
         * processAgreement stores -1 here when the response had no version.
         */
        var version             : Int           = 0
        var parameter           : MutableMap<String, String>? = null

        var reviewUrl           : String?       = null
        var scheme              : String?       = null
        var agreementExUrl      : String?       = null

        constructor(parcel: Parcel) {
            readFromParcel(parcel)
        }

        /**
         * The constructor processAgreement uses; agreementExUrl is left null.
         */
        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?
        ) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        /**
         * Same as the ten-argument constructor, plus agreementExUrl.
         */
        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?,
            agreementExUrl: String?
        ) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        private fun readFromParcel(parcel: Parcel) {
            did                 = parcel.readString()
            country             = parcel.readString()
            // Any value other than 1 reads back as false.
            show                = parcel.readInt() == 1
            // A null or unknown string becomes a null view mode, not OPTION.
            VIEWMODE            = ViewMode.getViewMode(parcel.readString())
            type                = parcel.readString()
            url                 = parcel.readString()
            groupCode           = parcel.readString()
            version             = parcel.readInt()

            reviewUrl           = parcel.readString()
            scheme              = parcel.readString()
        }

        /**
         * 0 means the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return ("Agreement : "
                    + "\n  did: " + did
                    + "\n  country: " + country
                    + "\n  show: " + show
                    + "\n  VIEWMODE: " + VIEWMODE
                    + "\n  type: " + type
                    + "\n  url: " + url
                    + "\n  groupCode: " + groupCode
                    + "\n  version: " + version
                    + "\n  reviewUrl: " + reviewUrl
                    + "\n  scheme: " + scheme
                    + "\n")
        }

        /**
         * The order must match readFromParcel exactly, because a Parcel is read back by position,
         * not by name.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)

            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        /**
         * Android finds a Parcelable's rebuilder through a static field named CREATOR, which this
         * named companion provides; newArray returns an array of nulls to be filled.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Maintenance notice that also carries an HTML message and a dialog type. Every instance built
     * with this constructor starts as BLACKLIST; DEFAULT is only the field's initial value before
     * the constructor body runs.
     */
    class AuthV4MaintenanceInfoInternal: AuthV4MaintenanceInfo {

        var htmlMessage : String = ""
        var dialogType : AuthV4MaintenanceDialogType = AuthV4MaintenanceDialogType.DEFAULT

        constructor(title : String, message : String, htmlMessage : String, button : String, action : AuthV4MaintenanceActionType, url : String, remainingTime : Int,
        startDate : String, endDate : String, customerButton: String, customerLink: String) : super(title, message, button, action, url, remainingTime, startDate, endDate, customerButton, customerLink) {
            this.htmlMessage = htmlMessage
            dialogType = AuthV4MaintenanceDialogType.BLACKLIST
        }

            /**
             * Each entry has an Int code. findValue maps 0 and 1 back and returns null for
             * anything else, UNDEFINED's -1 included. stringValue is the code as text, for example
             * "1" for BLACKLIST.
             */
            enum class AuthV4MaintenanceDialogType(val value: Int) {
                UNDEFINED(-1),
                DEFAULT(0),
                BLACKLIST(1),
                ;

                val stringValue: String
                    get() = this.value.toString()

                companion object {
                    fun findValue(value: Int) : AuthV4MaintenanceDialogType? {
                        return when(value) {
                            0 -> DEFAULT
                            1 -> BLACKLIST
                            else -> null
                        }
                    }
                }
            }
    }

}
