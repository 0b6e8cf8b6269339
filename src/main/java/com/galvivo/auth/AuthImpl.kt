/*
 * Runs initialize and login as chains of steps, each step calling the next. initializeV1 runs DID
 * download, referrer, session start, agreement, notice and prelogin in order on a worker thread.
 * login then takes a guest, account or stored-session path on its own thread, and every path ends
 * in onLoginFinish. State lives in two places: the flags, account and pendingSelection on this
 * object, and the keys written through Property.INSTANCE, which makeInitResult, AUTO login and
 * emergency mode read back. Logout and memoryReset clear the in-memory part, and logout also
 * removes the stored account keys.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.ProtocolResponse
import com.galvivo.Auth
import com.galvivo.Auth.Account
import com.galvivo.Auth.AuthMaintenanceActionType
import com.galvivo.Auth.AuthMaintenanceInfo
import com.galvivo.Auth.LoginType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.social.SocialGoogleImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Auth v1 core: initialize (DID download, agreement, notice), the login-center logins (guest,
 * account, auto, account selection), logout and the related dialogs. The session keys live in
 * Property under AuthKeys, so a later run can log in again with AUTO.
 */
object AuthImpl {
    private val TAG = Auth.TAG
    /**
     * Every listener result except the refusals of showTerms and showAdultConfirm is posted
     * through this handler. Listeners therefore hear on the main thread even when the work ran on
     * a background Thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set when the prelogin step of initialize finishes and cleared only by memoryReset. Until it
     * is true, login, requestUpdate, logout, showTerms and showAdultConfirm refuse to run, and
     * onStart and onStop skip the session calls.
     */
    private var initialized = false
    /**
     * True from the start of initialize until the prelogin finishes or the DID download fails. A
     * second initialize in that window is answered with IN_PROGRESS.
     */
    private var isInProgressInitialize = false
    /**
     * Set by login just before its worker thread starts and cleared in onLoginFinish, so every
     * login path has to end there. The SELECT path neither checks nor sets it.
     */
    private var isInProgressLogin = false
    /**
     * Covers only the synchronous part of logout, so it is already false again when the listener
     * is called.
     */
    private var isInProgressLogout = false

    /**
     * The signed-in account. It is set only through applyAccount and cleared by logout and
     * memoryReset; onC2SModuleLogin reads its access token.
     */
    private var account: Account? = null
    /**
     * Starts as GUEST and returns to it on logout and reset. applyAccount stores GUEST or ACCOUNT
     * only, never AUTO, because an AUTO login signs in through signIn with ACCOUNT or through
     * guestLogin.
     */
    private var loginType = LoginType.GUEST

    /** The vid of the logged-in account, sent with the agreement. */
    var loginedVid: String? = null
        private set

    /** The uid and session of the C2S (peppermint) login, set by the social dialogs. */
    var peppermintCurrentUid: String? = null
    /**
     * Set here only by onC2SModuleLogin together with the uid. Both are cleared by logout but not
     * by memoryReset, so they outlive reset().
     */
    var peppermintCurrentSession: String? = null

    /** Whether initialize shows the notice (maintenance) popup. */
    var showsNoticePopup = true

    /** Hears the result of the agreement screen: 0 agreed, 1 closed without agreeing. */
    var userAgreeListener: UserAgreeListener? = null

    /** The address of the terms, from the last agreement check. */
    private var termsUrl: String? = null

    /** The accounts of an account login that needs the user to choose one, until chosen. */
    private var pendingSelection: Pair<Account, Account>? = null

    /**
     * Told once per agreement screen. The rest of initialize then continues on a new thread
     * whichever value was sent.
     */
    interface UserAgreeListener {
        fun onUserAgreeResult(callbackMsg: Int)
    }

    /**
     * Receives the prelogin result and the response content. On failure the content is whatever
     * the failed response carried.
     */
    interface PreLoginListener {
        fun onPreLoginFinish(resultAPI: ResultAPI, jsonObject: JSONObject)
    }

    fun isInitialize(): Boolean = initialized

    fun getAccount(): Account? = account

    fun getLoginType(): LoginType = loginType

    /**
     * Read from the store on each call, so a DID written by download is visible at once.
     */
    fun getDID(): String? = Property.INSTANCE.getValue(AuthKeys.DID)

//region initialize
    fun initializeV4(listener: Auth.AuthInitializeListener, callerName: String?) {
        // Uses the zone already set in configuration. When no caller name is given, it falls back
        // to LoggerImpl.getCallMethodName(2).
        initializeV1(ConfigurationImpl.getZone(), listener, callerName ?: LoggerImpl.getCallMethodName(2))
    }

    /**
     * Sets the zone, then: DID download (when there is no DID or the app version changed),
     * referrer, session log, agreement, notice, prelogin. The listener hears the result on the
     * main thread.
     */
    fun initializeV1(zone: com.prilerex.hivecore.Configuration.ZoneType, listener: Auth.AuthInitializeListener, callerName: String?) {
        val apiName = callerName ?: LoggerImpl.getCallMethodName(2)
        // Every exit of initialize goes through finish, which posts the callback log and the
        // listener call to the main thread. The trailing Unit makes the lambda return Unit instead
        // of post's Boolean.
        val finish = { result: ResultAPI, initResult: Auth.AuthInitResult? ->
            mainHandler.post {
                LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
                listener.onAuthInitialize(result, initResult)
            }
            Unit
        }
        // A call made while an initialize is running is answered at once. The running initialize
        // is left undisturbed.
        if (isInProgressInitialize) {
            finish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgress, "initialize is already in progress."), null)
            return
        }
        // Already initialized: reports success with a freshly built init result and sends no
        // requests.
        if (initialized) {
            finish(ResultAPI(), makeInitResult())
            return
        }
        // Set before the worker thread starts. It is cleared only on download failure or when the
        // prelogin finishes.
        isInProgressInitialize = true

        ConfigurationImpl.setZone(zone)
        // Marks the core configuration as the V1 interface before the worker thread builds any
        // request.
        com.prilerex.hivecore.Configuration.interfaceType = com.prilerex.hivecore.Configuration.InterfaceType.V1
        if (com.prilerex.hivecore.Configuration.interfaceType == com.prilerex.hivecore.Configuration.InterfaceType.C2S) {
            ConfigurationImpl.migrateSdkv1PropData()
        }

        // The requests below are synchronous (request().response), so they run on this new thread.
        // The steps run strictly in order: download, referrer, session, agreement, notice,
        // prelogin.
        Thread {
            val failure = download()
            // A DID failure ends initialize here. Nothing after it runs, initialized stays false,
            // and a later initialize may try again.
            if (failure != null) {
                isInProgressInitialize = false
                finish(failure, null)
                return@Thread
            }
            sendReferrer()
            // Starts the session with true for the initialize case; onStart passes false on later
            // starts.
            AuthVerifier.startSession(true)
            // The agreement and the notice may wait on a dialog, so each hands the rest of the
            // chain to a callback. Both resume on a new Thread, which keeps the synchronous
            // prelogin request off the thread that delivered the dialog result.
            checkAgreement {
                afterNotice { noticeResult ->
                    processLoginTypeForV1(false, null, null, object : PreLoginListener {
                        override fun onPreLoginFinish(resultAPI: ResultAPI, jsonObject: JSONObject) {
                            // initialized is set before finish, so a listener that calls login
                            // right away passes its check. A failed prelogin still completes
                            // initialize.
                            initialized = true
                            isInProgressInitialize = false
                            val initResult = makeInitResult()
                            HiveLifecycle.onInitializeFinished(ConfigurationImpl.getProvidersFromHiveConfig(), HiveLifecycle.account, initResult.did)
                            // The listener gets the notice result, not the prelogin result. For
                            // example, after a notice closed with its exit button, initialize
                            // reports AuthMaintenanceActionExit_DoExit even though it is now
                            // initialized.
                            finish(noticeResult, initResult)
                        }
                    })
                }
            }
        }.start()
    }

    /** Gets a DID when there is none or the app version changed. Returns the failure, if any. */
    private fun download(): ResultAPI? {
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        val appVersion = Android.getAppVersion()
        // The request is skipped only when a DID exists and the stored app version matches. A DID
        // stored under version 1.0 while the app is 1.1 still downloads, which keeps or replaces
        // that DID.
        if (!did.isNullOrBlank() && Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION) == appVersion) {
            return null
        }
        if (did.isNullOrBlank()) {
            // The funnel log is sent only when no DID exists yet, not when a version change causes
            // the download.
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
        }
        val response = AuthNetwork.ActiveUser.download().request().response
        failureOf(response, "download")?.let { return it }
        val newDid = response.contentJSONObject.optString("did")
        // A blank did in a successful response leaves any stored DID in place. Download fails only
        // when no DID is stored at all afterwards.
        if (newDid.isNotBlank()) Property.INSTANCE.setValue(AuthKeys.DID, newDid)
        if (Property.INSTANCE.getValue(AuthKeys.DID).isNullOrBlank()) {
            return ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, "download : no did")
        }
        // The app version is recorded only after a DID exists, so a run that failed downloads
        // again on the next initialize.
        Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, appVersion)
        Property.INSTANCE.writeProperties()
        return null
    }

    /** Sends the install referrer once per install. */
    private fun sendReferrer() {
        // Skipped once the flag reads "true" or when there is no referrer. The request is
        // asynchronous and initialize does not wait for it. A failed send leaves the flag unset,
        // so a later initialize sends again.
        if (Property.INSTANCE.getValue("auth.is_sent_referrer") == "true" || AnalyticsReferrerSender.referrer.isNullOrBlank()) return
        AuthNetwork.ActiveUser.referrer {
            if (it.response.isSuccess()) {
                Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                Property.INSTANCE.writeProperties()
            }
        }
    }

    /**
     * Asks whether the user has to agree to the terms and, if so, shows the agreement screen
     * before going on. A failed check goes on without it.
     */
    private fun checkAgreement(next: () -> Unit) {
        // With the agreement turned off in configuration, the agreement request is not sent at
        // all.
        if (!ConfigurationImpl.getAuthV1Agreement()) {
            next()
            return
        }
        val response = AuthNetwork.ActiveUser.getAgreement().request().response
        val content = response.contentJSONObject
        // A failed check logs the server's error field and continues. termsUrl keeps the value
        // from any earlier check.
        if (!response.isSuccess()) {
            LoggerImpl.w(TAG, "[AuthImpl] get_agreement failed : ${content.optString("error")}")
            next()
            return
        }
        // Kept even when no screen is shown, for showTerms(listener). A blank review_url leaves
        // the previous value.
        content.optString("review_url").takeIf { it.isNotBlank() }?.let { termsUrl = it }
        val url = content.optString("url")
        // The screen is shown only when show is exactly 1 and url is non-blank; a missing show
        // reads as 0 through optInt.
        if (content.optInt("show") != 1 || url.isBlank()) {
            next()
            return
        }
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
        UserAgreeDialog.showAgreement(url) { agreed, schemeData ->
            if (agreed) {
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, content.optString("version"))
                schemeData?.let { Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, it) }
                Property.INSTANCE.writeProperties()
                AuthNetwork.ActiveUser.agreement().request { }
            }
            userAgreeListener?.onUserAgreeResult(if (agreed) 0 else 1)
            Thread { next() }.start()
        }
    }

    /** Shows the notice when asked to, and passes on the result of its dismissal. */
    private fun afterNotice(next: (ResultAPI) -> Unit) {
        if (!showsNoticePopup) {
            next(ResultAPI())
            return
        }
        // Uses the showing variant of the check, so when a notice exists initialize waits until
        // its dialog is dismissed.
        checkMaintenance(true, object : Auth.AuthMaintenanceListener {
            override fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?) {
                // A failed notice check does not stop initialize.
                val failed = result.code == ResultAPI.Code.AuthNetworkErrorCheckMaintenance ||
                        result.code == ResultAPI.Code.AuthResponseFailCheckMaintenance
                // The chain resumes on a new Thread because the next step sends the synchronous
                // prelogin request.
                Thread { next(if (failed) ResultAPI() else result) }.start()
            }
        }, LoggerImpl.getCallMethodName(2))
    }

    private fun makeInitResult(): Auth.AuthInitResult {
        // Built from stored data only. It is AUTO when an account or guest session is stored with
        // both vid and session key non-blank, else ACCOUNT when a social uid is stored, else
        // GUEST. For example, stored guest vid and key with no account keys gives AUTO.
        val hasSession = hasSession(AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_SESSION_KEY) || hasSession(AuthKeys.GUEST_VID, AuthKeys.GUEST_SESSION_KEY)
        val type = when {
            hasSession -> LoginType.AUTO
            !Property.INSTANCE.getValue(SocialKeys.UID).isNullOrBlank() -> LoginType.ACCOUNT
            else -> LoginType.GUEST
        }
        // Written by the prelogin and by storeAccountSession; logout removes it.
        val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED) == "true"
        // The Play Games player that the PGS login linked to this device (kept by the peppermint PGS flow).
        val google = SocialGoogleImpl.getInstance()
        // The in-memory player id wins. The stored one is used only when that is null, and a blank
        // stored value counts as none. The fourth argument is whether either gave an id.
        val pgsPlayerId = google.playerId ?: Property.INSTANCE.getValue(SocialKeys.PGS_PLAYERID)?.takeIf { it.isNotBlank() }
        return Auth.AuthInitResult(isAuthorized, type, getDID(), pgsPlayerId != null, google.playerName, pgsPlayerId)
    }

    private fun hasSession(vidKey: String, sessionKey: String) =
        !Property.INSTANCE.getValue(vidKey).isNullOrBlank() && !Property.INSTANCE.getValue(sessionKey).isNullOrBlank()

    /**
     * Sends the prelogin and keeps whether the device is authorized (uid, vid and platform all
     * given). With isLoginProcess the login of loginType follows; otherwise the prelogin data goes
     * to the listener.
     */
    fun processLoginTypeForV1(isLoginProcess: Boolean, loginType: LoginType?, loginListener: Auth.AuthLoginListener?, preLoginListener: PreLoginListener?) {
        // Blocks until the response arrives. Here it is called from initialize's worker chain, and
        // login follows it on the same thread.
        val response = AuthNetwork.LoginCenter.preLogin().request().response
        val content = response.contentJSONObject
        val failure = failureOf(response, "preLogin")
        if (failure == null) {
            // Authorized only when all three fields are non-empty: uid and vid present with an
            // empty platform gives "false". Nothing is written when the prelogin failed, so the
            // last stored value stays.
            val authorized = listOf("uid", "vid", "platform").all { content.optString(it).isNotEmpty() }
            Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, authorized.toString())
            Property.INSTANCE.writeProperties()
        }
        // Login follows only when all three login arguments are given and the prelogin succeeded.
        // Otherwise the prelogin listener hears the result, and a failed prelogin of a login
        // process also ends that login with the failure.
        if (isLoginProcess && loginType != null && loginListener != null && failure == null) {
            login(loginType, loginListener)
        } else {
            preLoginListener?.onPreLoginFinish(failure ?: ResultAPI(), content)
            if (failure != null && isLoginProcess && loginType != null && loginListener != null) {
                onLoginFinish(LoggerImpl.getCallMethodName(2), failure, loginType, loginListener)
            }
        }
    }
//endregion

//region login
    /**
     * GUEST logs in with the stored guest key (a new guest without one). ACCOUNT logs the account
     * of the stored uid in. AUTO uses the stored account session, else the stored guest session.
     * SELECT shows the choice of a pending account login.
     */
    fun login(loginType: LoginType, listener: Auth.AuthLoginListener) {
        // Captured on the calling thread, before the worker thread starts, so the callback log
        // names the original caller.
        val apiName = LoggerImpl.getCallMethodName(2)
        if (!initialized) {
            onLoginFinish(apiName, ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "Need initialize first."), loginType, listener)
            return
        }
        // SELECT is handled before the in-progress check. It reuses the two accounts kept by
        // accountLogin and needs no network call of its own until a vid is chosen.
        if (loginType == LoginType.SELECT) {
            val selection = pendingSelection
            if (selection == null) {
                onLoginFinish(apiName, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParam, "No account to select."), loginType, listener)
            } else {
                // Null values are dropped because showLoginSelection takes Map<String, Any>. The
                // used account, for one, was built with a null uid.
                showLoginSelection(selection.first.toMap().filterNullValues(), selection.second.toMap().filterNullValues(), listener)
            }
            return
        }
        if (isInProgressLogin) {
            onLoginFinish(apiName, ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgress, "login is already in progress."), loginType, listener)
            return
        }
        // Set on the calling thread before the worker starts, so a second login right after this
        // one is refused.
        isInProgressLogin = true
        Thread {
            when (loginType) {
                LoginType.GUEST -> guestLogin(apiName, listener)
                LoginType.ACCOUNT -> accountLogin(apiName, LoginType.ACCOUNT, listener)
                else -> when {
                    hasSession(AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_SESSION_KEY) -> accountLogin(apiName, LoginType.AUTO, listener)
                    hasSession(AuthKeys.GUEST_VID, AuthKeys.GUEST_SESSION_KEY) -> guestLogin(apiName, listener)
                    else -> onLoginFinish(apiName, ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidSession, "No saved session."), loginType, listener)
                }
            }
        }.start()
    }

    private fun guestLogin(apiName: String, listener: Auth.AuthLoginListener) {
        // Stores the guest vid, type and session key before signIn, which lets a later AUTO find a
        // guest session. A blacklisted user stops before anything is stored.
        val response = AuthNetwork.LoginCenter.guestLogin().request().response
        failureOf(response, "guestLogin")?.let {
            onLoginFinish(apiName, it, LoginType.GUEST, listener)
            return
        }
        val content = response.contentJSONObject
        if (checkBlacklist(apiName, content, LoginType.GUEST, listener)) return
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, content.optString("vid"))
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, content.optString("vid_type"))
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, content.optString("sessionkey"))
        Property.INSTANCE.writeProperties()
        signIn(apiName, LoginType.GUEST, content, listener)
    }

    /**
     * Logs in with the stored uid and token (ACCOUNT) or the stored session (AUTO). When the
     * account's vid differs from the guest vid in use, the user has to choose: the listener then
     * gets success with the two accounts and no access token.
     */
    private fun accountLogin(apiName: String, loginType: LoginType, listener: Auth.AuthLoginListener) {
        // Only ACCOUNT needs a stored uid and session token. AUTO relies on the stored account
        // session checked by login.
        if (loginType == LoginType.ACCOUNT &&
            (Property.INSTANCE.getValue(SocialKeys.UID).isNullOrBlank() || Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN).isNullOrBlank())) {
            onLoginFinish(apiName, ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidSession, "Need account login first."), loginType, listener)
            return
        }
        val response = AuthNetwork.LoginCenter.login().request().response
        failureOf(response, "login")?.let {
            onLoginFinish(apiName, it, loginType, listener)
            return
        }
        val content = response.contentJSONObject
        if (checkBlacklist(apiName, content, loginType, listener)) return
        val vid = content.optString("vid")
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        // A choice is needed only when no account vid is stored, a guest vid is, and the two vids
        // differ. Guest vid A with response vid B gives current = B with the uid, and used = A
        // without one. With equal vids, or with an account vid already stored, the session is
        // stored directly.
        if (Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID).isNullOrBlank() && !guestVid.isNullOrBlank() && guestVid != vid) {
            val current = Account(vid, content.optString("uid"), getDID(), null)
            val used = Account(guestVid, null, getDID(), null)
            pendingSelection = current to used
            // Success is reported although nothing was stored and no account was applied. The
            // session is stored only after SELECT or bindLogin binds a vid through requestUpdate.
            onLoginFinish(apiName, ResultAPI(), loginType, listener, current, used)
            return
        }
        storeAccountSession(content)
        signIn(apiName, LoginType.ACCOUNT, content, listener)
    }

    /**
     * Also marks the device authorized without waiting for a prelogin. Every account sign-in here
     * stores its session through this method first.
     */
    private fun storeAccountSession(content: JSONObject) {
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, content.optString("vid"))
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, content.optString("vid_type"))
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, content.optString("sessionkey"))
        Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
        Property.INSTANCE.writeProperties()
    }

    /** Makes the logged-in account the SDK's account and tells the lifecycle listeners. */
    private fun signIn(apiName: String, type: LoginType, content: JSONObject, listener: Auth.AuthLoginListener?) {
        // Uses the response uid. When that is blank, an ACCOUNT sign-in falls back to the stored
        // social uid and a GUEST sign-in gets null.
        val uid = content.optString("uid").ifBlank { if (type == LoginType.ACCOUNT) Property.INSTANCE.getValue(SocialKeys.UID) else null }
        // The account also carries the stored social session token, whatever the login type.
        val signedIn = Account(content.optString("vid"), uid, getDID(), content.optString("sessionkey"), Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        signedIn.vidType = "v1"
        applyAccount(signedIn, type)
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        // Every caller in this object passes a listener. The second account is empty because no
        // choice is involved.
        listener?.let { onLoginFinish(apiName, ResultAPI(), type, it, signedIn, Account()) }
    }

    /**
     * The only place that sets the signed-in state. It also drops any pending account choice, so a
     * successful sign-in ends a selection.
     */
    private fun applyAccount(signedIn: Account, type: LoginType) {
        account = signedIn
        loginType = type
        loginedVid = signedIn.vid
        pendingSelection = null
        HiveLifecycle.account = signedIn
        HiveLifecycle.onSignIn(signedIn)
    }

    private fun onLoginFinish(
        apiName: String,
        result: ResultAPI,
        loginType: LoginType,
        listener: Auth.AuthLoginListener,
        current: Account = Account(),
        used: Account = Account(),
    ) {
        // Cleared at once, before posting, for every result. That includes results of
        // requestUpdate and of a cancelled selection, which never set the flag.
        isInProgressLogin = false
        mainHandler.post {
            LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
            listener.onAuthLogin(result, loginType, current, used)
        }
    }

    /**
     * Has the same effect as choosing selectedVid on the selection page. The pending choice is
     * cleared only when the following sign-in succeeds.
     */
    fun bindLogin(selectedVid: String, listener: Auth.AuthLoginListener) {
        requestUpdate(selectedVid, listener, LoggerImpl.getCallMethodName(2))
    }

    /** True while an account login waits for the user to choose between two accounts. */
    fun selectionSessionCheck(): Boolean = pendingSelection != null

    /** Binds the chosen vid to the logged-in uid and logs that account in. */
    fun requestUpdate(selectVid: String, listener: Auth.AuthLoginListener, log: String) {
        if (!initialized) {
            onLoginFinish(log, ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "Need initialize first."), LoginType.ACCOUNT, listener)
            return
        }
        if (selectVid.isBlank()) {
            onLoginFinish(log, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParam, "selectVid is empty."), LoginType.ACCOUNT, listener)
            return
        }
        // Three outcomes. Success stores the session and signs in. A response that arrived but
        // failed reports RESPONSE_FAIL with the error field or the raw text. A transport failure
        // reports NETWORK with AuthNetworkErrorRequestUpdate.
        Thread {
            val response = AuthNetwork.LoginCenter.update(selectVid).request().response
            if (response.isSuccess()) {
                val content = response.contentJSONObject
                // When the response has no vid, the chosen one is written into it, so the stored
                // session and the signed-in account use the chosen vid.
                if (content.optString("vid").isBlank()) content.put("vid", selectVid)
                storeAccountSession(content)
                signIn(log, LoginType.ACCOUNT, content, listener)
            } else if (response.result.isSuccess) {
                onLoginFinish(log, ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, errorMessage(response)), LoginType.ACCOUNT, listener)
            } else {
                onLoginFinish(log, ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestUpdate, response.result.message), LoginType.ACCOUNT, listener)
            }
        }.start()
    }

    /**
     * Shows the login-center page where the user picks the current or the used account; the
     * chosen vid is then bound with requestUpdate. Closing the page cancels.
     */
    fun showLoginSelection(currentVidData: Map<String, Any>, usedVidData: Map<String, Any>, listener: Auth.AuthLoginListener) {
        val apiName = LoggerImpl.getCallMethodName(2)
        // The page receives the app id, the DID and both accounts as JSON objects under current
        // and used.
        val postData = JSONObject()
            .put("appid", ConfigurationImpl.getAppId())
            .put("did", getDID())
            .put("current", Android.mapToJSON(currentVidData))
            .put("used", Android.mapToJSON(usedVidData))
        // The dialog is built on the main thread with the most recent activity.
        mainHandler.post {
            LoginCenterSelectDialog(HiveActivity.recentActivity, com.prilerex.hiveprotocol.UrlManager.LoginCenter.select, postData.toString(),
                object : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
                    override fun onWebViewFinish(select: String?) {
                        // A null or blank choice counts as cancelling and is reported with type
                        // SELECT. pendingSelection stays, so SELECT can show the page again.
                        if (select.isNullOrBlank()) {
                            onLoginFinish(apiName, ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, "user canceled"), LoginType.SELECT, listener)
                        } else {
                            requestUpdate(select, listener, apiName)
                        }
                    }
                }).show()
        }
    }

    fun convertJsonToMap(jsonObject: JSONObject): Map<String, Any> = Android.jsonToMap(jsonObject)

    /**
     * A blacklisted user gets the blacklist dialog instead of the login, and the listener hears
     * how it was closed. Returns true when that happened.
     */
    private fun checkBlacklist(apiName: String, content: JSONObject, loginType: LoginType, listener: Auth.AuthLoginListener): Boolean {
        // Without a blacklist object the login goes on. Its presence alone stops the login,
        // whatever its fields hold.
        val blacklist = content.optJSONObject("blacklist") ?: return false
        // A missing or unknown action falls back to EXIT. optInt defaults to EXIT's value, and a
        // null from findValue is replaced by EXIT.
        val info = AuthMaintenanceInfoInternal(
            blacklist.optString("title"), blacklist.optString("message"), blacklist.optString("html_message"),
            blacklist.optString("button"), AuthMaintenanceActionType.findValue(blacklist.optInt("action", AuthMaintenanceActionType.EXIT.value)) ?: AuthMaintenanceActionType.EXIT,
            blacklist.optString("url"), blacklist.optInt("remaining_time"),
            blacklist.optString("customer_button"), blacklist.optString("customer_link")
        )
        mainHandler.post {
            MaintenanceDialog(HiveActivity.recentActivity, info, object : MaintenanceDialog.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    // A plain dismissal reports AuthUserInBlacklistActionDone with the blacklist
                    // message. A button instead maps its action to one of the DoExit codes below.
                    onLoginFinish(apiName, ResultAPI(ResultAPI.BLACKLIST, ResultAPI.Code.AuthUserInBlacklistActionDone, info.message), loginType, listener)
                }

                override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: AuthMaintenanceActionType) {
                    val code = when (buttonAction) {
                        AuthMaintenanceActionType.TIMEOVER -> ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit
                        AuthMaintenanceActionType.OPEN_URL -> ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit
                        AuthMaintenanceActionType.EXIT -> ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit
                        else -> ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit
                    }
                    onLoginFinish(apiName, ResultAPI(ResultAPI.BLACKLIST, code, info.message), loginType, listener)
                }
            }).show()
        }
        // Returns as soon as the dialog is posted, before it closes. Callers return without
        // calling onLoginFinish, because the dismissal handler does that.
        return true
    }

    /**
     * Login made through the C2S (peppermint) dialogs: keeps the uid and session and, with both
     * given, makes that the account. Returns whether it did.
     */
    fun onC2SModuleLogin(uid: String?, did: String?, sessionToken: String?): Boolean {
        // Both values must be non-blank; otherwise nothing is changed and false is returned.
        if (uid.isNullOrBlank() || sessionToken.isNullOrBlank()) return false
        peppermintCurrentUid = uid
        peppermintCurrentSession = sessionToken
        // Takes the stored account vid, or the guest vid when the account vid is null. The login
        // type below is ACCOUNT only when the stored account vid is non-blank.
        val vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID) ?: Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        // Keeps the access token of the current account, if there is one, alongside the new
        // session token.
        val signedIn = Account(vid, uid, did ?: getDID(), account?.accessToken, sessionToken)
        signedIn.vidType = "v1"
        applyAccount(signedIn, if (Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID).isNullOrBlank()) LoginType.GUEST else LoginType.ACCOUNT)
        return true
    }
//endregion

//region logout, reset, emergency
    /**
     * Clears the account session at once (the guest key stays, so the guest can come back); the
     * server is told in the background.
     */
    fun logout(listener: Auth.AuthLogoutListener) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val result = when {
            !initialized -> ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "Need initialize first.")
            isInProgressLogout -> ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgress, "logout is already in progress.")
            else -> null
        }
        // Refusals are posted like the success, so the listener always hears on the main thread.
        if (result != null) {
            mainHandler.post {
                LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
                listener.onAuthLogout(result)
            }
            return
        }
        isInProgressLogout = true
        val protocol = AuthNetwork.LoginCenter.logout()
        // The server request is sent without waiting and its result is only logged, so the local
        // logout succeeds even when the request fails.
        protocol.request { LoggerImpl.d(TAG, "[AuthImpl] logout sent : ${response.isSuccess()}") }
        // Only the account keys and the authorized flag are removed. Guest keys, the DID and the
        // social uid stay, so a later AUTO falls back to the guest session.
        listOf(AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY, AuthKeys.IS_AUTHORIZED)
            .forEach { Property.INSTANCE.removeValue(it) }
        Property.INSTANCE.writeProperties()
        account = null
        loginedVid = null
        loginType = LoginType.GUEST
        pendingSelection = null
        peppermintCurrentUid = null
        peppermintCurrentSession = null
        // HiveLifecycle keeps an empty account that still carries the DID.
        HiveLifecycle.account = HiveLifecycle.HiveAccount().also { it.did = getDID() }
        HiveLifecycle.onSignOut()
        isInProgressLogout = false
        mainHandler.post {
            LoggerImpl.apiCallbackLog(TAG, apiName, ResultAPI().toString())
            listener.onAuthLogout(ResultAPI())
        }
    }

    /** Forgets initialize and the login in memory; stored sessions stay for the next AUTO. */
    fun reset() {
        // Besides clearing memory, it tells HiveLifecycle about the reset.
        memoryReset()
        HiveLifecycle.onReset()
    }

    /**
     * Does not touch peppermintCurrentUid, peppermintCurrentSession, termsUrl, showsNoticePopup or
     * any stored key.
     */
    fun memoryReset() {
        initialized = false
        isInProgressInitialize = false
        isInProgressLogin = false
        isInProgressLogout = false
        account = null
        loginedVid = null
        loginType = LoginType.GUEST
        pendingSelection = null
    }

    /**
     * Offline mode: uses the stored account (or guest) without the server. Returns false when
     * there is no stored vid.
     */
    fun setEmergencyMode(): Boolean = setEmergencyModeWithUid(Property.INSTANCE.getValue(SocialKeys.UID))

    /**
     * Sends no request and needs no initialize; the account is built from stored keys with the
     * given uid. A stored account vid gives ACCOUNT with the account session key. Only a guest vid
     * gives GUEST with the guest key. With neither, it returns false and changes nothing.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        val isAccount = !Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID).isNullOrBlank()
        val vid = Property.INSTANCE.getValue(if (isAccount) AuthKeys.ACCOUNT_VID else AuthKeys.GUEST_VID)
        if (vid.isNullOrBlank()) return false
        val session = Property.INSTANCE.getValue(if (isAccount) AuthKeys.ACCOUNT_SESSION_KEY else AuthKeys.GUEST_SESSION_KEY)
        val emergency = Account(vid, uid, getDID(), session)
        emergency.vidType = "v1"
        applyAccount(emergency, if (isAccount) LoginType.ACCOUNT else LoginType.GUEST)
        return true
    }
//endregion

//region maintenance
    fun checkMaintenance(isShow: Boolean, listener: Auth.AuthMaintenanceListener) {
        // The public overload adds the caller name for the callback log.
        checkMaintenance(isShow, listener, LoggerImpl.getCallMethodName(2))
    }

    /**
     * Asks for the notice. Without one the listener gets success and null. With isShow the notice
     * is shown first and the listener hears how it was closed.
     */
    private fun checkMaintenance(isShow: Boolean, listener: Auth.AuthMaintenanceListener, apiName: String) {
        val report = { result: ResultAPI, info: AuthMaintenanceInfo? ->
            mainHandler.post {
                LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
                listener.onAuthMaintenance(result, info)
            }
            Unit
        }
        // The outcomes are checked in order: transport failure, failed response, no notice
        // (success with null), notice not shown (success with the info), and notice shown.
        AuthNetwork.ActiveUser.getNotice().request {
            val content = response.contentJSONObject
            if (!response.result.isSuccess) {
                report(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorCheckMaintenance, response.result.message), null)
                return@request
            }
            if (!response.isSuccess()) {
                report(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthResponseFailCheckMaintenance, errorMessage(response)), null)
                return@request
            }
            val notice = content.optJSONObject("notice")
            if (notice == null) {
                report(ResultAPI(), null)
                return@request
            }
            val info = parseNotice(notice, content.toString())
            // The funnel log is sent whenever a notice exists, even when it is not shown.
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
            if (!isShow) {
                report(ResultAPI(), info)
                return@request
            }
            mainHandler.post {
                MaintenanceDialog(HiveActivity.recentActivity, info, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface) {
                        // A plain dismissal reports Success. A button maps its action to a code
                        // below, where DONE gives AuthMaintenanceActionDone and every other action
                        // gives a DoExit code.
                        report(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success), info)
                    }

                    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: AuthMaintenanceActionType) {
                        val code = when (buttonAction) {
                            AuthMaintenanceActionType.TIMEOVER -> ResultAPI.Code.AuthMaintenanceTimeover_DoExit
                            AuthMaintenanceActionType.OPEN_URL -> ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit
                            AuthMaintenanceActionType.EXIT -> ResultAPI.Code.AuthMaintenanceActionExit_DoExit
                            AuthMaintenanceActionType.DONE -> ResultAPI.Code.AuthMaintenanceActionDone
                            else -> ResultAPI.Code.AuthMaintenanceActionDefault_DoExit
                        }
                        report(ResultAPI(code, ""), info)
                    }
                }).show()
            }
        }
    }

    /** The notice: title, message, button, action, url, remaining_time and button_list. */
    private fun parseNotice(notice: JSONObject, originResponse: String): AuthMaintenanceInfo {
        val exButtons = ArrayList<Auth.AuthMaintenanceExtraButton>()
        // Skips entries that are not objects or whose action is not a number or not a known
        // action. Reading the action as text and parsing it accepts both "2" and 2, while a
        // missing action becomes -1. The notice's own action falls back to DONE instead.
        val buttons = notice.optJSONArray("button_list") ?: JSONArray()
        for (i in 0 until buttons.length()) {
            val button = buttons.optJSONObject(i) ?: continue
            val action = AuthMaintenanceActionType.findValue(button.optString("action").toIntOrNull() ?: -1) ?: continue
            exButtons.add(Auth.AuthMaintenanceExtraButton(action, button.optString("url"), button.optString("button")))
        }
        val action = AuthMaintenanceActionType.findValue(notice.optString("action").toIntOrNull() ?: -1) ?: AuthMaintenanceActionType.DONE
        return AuthMaintenanceInfo(
            notice.optString("title"), notice.optString("message"), notice.optString("button"), action,
            notice.optString("url"), notice.optInt("remaining_time"), exButtons, originResponse
        ).also {
            it.customerButton = notice.optString("customer_button")
            it.customerLink = notice.optString("customer_link")
        }
    }
//endregion

//region terms, adult confirm, permissions
    fun showTerms(listener: Auth.AuthShowTermsListener) {
        // Uses an empty url when no agreement check has supplied a review_url.
        showTerms(termsUrl ?: "", listener)
    }

    /** Shows the terms page; the listener hears when it is closed. */
    fun showTerms(url: String, listener: Auth.AuthShowTermsListener) {
        val apiName = LoggerImpl.getCallMethodName(2)
        // This refusal is logged and delivered directly on the calling thread, not posted.
        if (!initialized) {
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "Need initialize first.")
            LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
            listener.onAuthShowTerms(result)
            return
        }
        // Closing the terms page always reports success.
        mainHandler.post {
            TermsDialog(HiveActivity.recentActivity).apply {
                setUrl(url)
                setOnDismissListener {
                    val result = ResultAPI()
                    LoggerImpl.apiCallbackLog(TAG, apiName, result.toString())
                    listener.onAuthShowTerms(result)
                }
            }.show()
        }
    }

    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener) {
        // This refusal is neither logged nor posted. The dialog is shown from the calling thread.
        if (!initialized) {
            listener.onAuthAdultConfirm(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "Need initialize first."))
            return
        }
        AdultConfirmDialog(HiveActivity.recentActivity, listener).show()
    }

    fun setFacebookPermission(permission: List<String>) {
        // Stores the list both in the SDK configuration and in the core configuration.
        ConfigurationImpl.setFacebookPermissions(permission)
        com.prilerex.hivecore.Configuration.facebookPermissionList = permission
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        PermissionImpl.requestPermissionViewData(listener)
    }

    fun requestUserPermissions(permissions: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        PlatformHelperImpl.requestUserPermissions(permissions, listener)
    }

    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    fun setEnableRequestStoragePermission() {
        CheckPermission.setEnableRequestStoragePermission()
    }

    fun sendFunnelsLogs(funnelId: String, detail: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelId, detail)
    }
//endregion

//region lifecycle
    /** Coming back from the app settings screen continues the permission check. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CheckPermission.SETTING_ACTION_REQUEST_CODE) {
            CheckPermission.getListener()?.onAuthCheckPermissionListener()
        }
    }

    /** The answer to the permission check's request marks the check as done. */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CheckPermission.CHECK_PERMISSION_REQUEST_CODE) {
            CheckPermission.checked()
        }
    }

    fun onStart(activity: Activity) {
        // After initialize, each start resumes the session with false and each stop ends it.
        // Before initialize neither call runs.
        if (initialized) AuthVerifier.startSession(false)
    }

    fun onStop(activity: Activity) {
        if (initialized) AuthVerifier.endSession()
    }
//endregion

    /** Null when the response succeeded; else a NETWORK or RESPONSE_FAIL result naming the call. */
    private fun failureOf(response: ProtocolResponse, api: String): ResultAPI? = when {
        // Three cases. Success gives null. A transport failure gives NETWORK with the transport
        // message. A response that arrived but failed gives RESPONSE_FAIL with the call name
        // prefixed, for example "login : expired".
        response.isSuccess() -> null
        !response.result.isSuccess -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkError, "$api : ${response.result.message}")
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, "$api : ${errorMessage(response)}")
    }

    /**
     * Falls back to the raw content text when the error field is blank or missing.
     */
    private fun errorMessage(response: ProtocolResponse): String =
        response.contentJSONObject.optString("error").ifBlank { response.contentString }

    private fun Map<String, Any?>.filterNullValues(): Map<String, Any> =
        entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    /**
     * A maintenance notice that also carries an HTML message and the type of dialog to show; the
     * blacklist notice is one.
     */
    class AuthMaintenanceInfoInternal(
        title: String,
        message: String,
        var htmlMessage: String,
        button: String,
        action: AuthMaintenanceActionType,
        url: String,
        remainingTime: Int,
        customerButton: String,
        customerLink: String,
    ) : AuthMaintenanceInfo(title, message, button, action, url, remainingTime, customerButton, customerLink) {
        // Defaults to BLACKLIST, the only kind this object builds.
        var dialogType = AuthMaintenanceDialogType.BLACKLIST

        enum class AuthMaintenanceDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1),
        }
    }
}
