package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton holding the sign-in state that all entry points read. Each entry point checks
 * listener, setup and in-progress state in that order, and reports every failure through the
 * listener rather than by throwing.
 */
object AuthV4Impl {

    private var playerInfo: AuthV4.PlayerInfo? = null

    internal var isSetup = false

    internal var isInProgressSign = false

    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        // Captured once at entry and passed to every completion path, so each result is logged
        // under the same API name.
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Snapshots of the shared state, so every check and use below sees the same values even if
        // the fields change meanwhile.
        val fSignInPlayerInfo = playerInfo
        val fRecentConflictPlayerInfo = recentConflictPlayerInfo

        // With no listener there is nowhere to report, so the call ends with only an error log.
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

        // Only both-null is rejected. One map may be null, and the view then depends on which
        // player the other one belongs to.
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

        // The first provider entry with a non-null value is taken, so with several providers the
        // result follows the map's iteration order. Its type is handed on as the previous provider
        // type.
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

        // Set only after every early return above, so a rejected call never leaves the flag set.
        isInProgressSign = true

        val recentDid = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonPostData = JSONObject().putCI()

        var bindData: JSONObject? = null
        var finalData: JSONObject? = null
        try {
            // A missing or non-Long "player_id" throws here and is reported as AuthV4JsonException
            // below. A map whose id matches the signed-in player becomes bindData, and one
            // matching the conflict player becomes finalData. Any other id is ignored. If both
            // maps carry the same id, the second one overwrites the first.
            currentPlayerData?.let { jsonData ->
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

            // These device fields and the fixed SDK version string match those sent by showSignIn.
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                .put(HiveKeys.KEY_did, recentDid)
                .put(HiveKeys.KEY_sdk_version, "4.16.0.3")
                .put(HiveKeys.KEY_os_version, Android.getOSVersion())
                .put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                .put(HiveKeys.KEY_os, Platform.platform)
                .put(HiveKeys.KEY_device_model, Android.deviceModel)
                .put(HiveKeys.KEY_country, Android.country)
                .put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                .put(
                    HiveKeys.KEY_view_id,
                    // the view depends on which of the two players the given data belongs to
                    when {
                        // For example, the signed-in player's data plus the conflict player's data
                        // gives "bs". The signed-in player's alone gives "bind", and the conflict
                        // player's alone gives "switch". If neither id matches, this throws and
                        // the caught exception ends the call with AuthV4JsonException.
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
                        // The array always lists the signed-in player's data before the conflict
                        // player's.
                        bindData?.let {
                            put(it)
                        }

                        finalData?.let {
                            put(it)
                        }
                    }
                )
        } catch (e: Exception) {
            // The stack trace is printed only when logging is enabled. The warning below is always
            // written.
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

        // The payload is serialized here, so the UI receives a fixed string rather than the
        // mutable JSONObject.
        val fJsonPostData = jsonPostData.toString()

        val launchCallback =
            ConflictSelectionCallback(
                fJsonData = fJsonPostData,
                previousProviderType = recentProviderType,
                fApiName = fApiName,
                signInListener = listener
            )

        // The conflict choice is made in the UI activity, and ConflictSelectionCallback reports
        // the outcome to the listener.
        HiveUiActivity.launch(
            activity = HiveActivity.recentActivity,
            callback = launchCallback
        )
    }

    /**
     * Listener callbacks are posted to the main thread, so they run on it even for immediate
     * failures and only after the public call has returned.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        // The log-out option is shown under the U13 age gate or for a guest. It is also shown when
        // no player is signed in, because null falls back to true.
        val isLogOutOptionVisible =
            com.prilerex.hivecore.Configuration.ageGateU13 || playerInfo?.isGuest ?: true
        DeviceManagement.show(
            activity = HiveActivity.recentActivity,
            account = HiveLifecycle.account,
            isLogOutOptionVisible = isLogOutOptionVisible,
            callback = DeviceManagementCallback(listener)
        )
    }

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
            mainLooperHandler.post {
                listener.onShowProfile(result)
                LoggerImpl.i(fApiName, listener, result)
            }
            return
        }

        // Zero and negative ids are rejected before any session lookup.
        if (playerId <= 0L) {
            val invalidPlayerId = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(AuthV4.TAG, invalidPlayerId)
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                invalidPlayerId
            )
            mainLooperHandler.post {
                listener.onShowProfile(result)
                LoggerImpl.i(fApiName, listener, result)
            }
            return
        }

        // A HIVE-linked player without a stored HIVE session fetches one first. Every other
        // signed-in player goes straight to the profile.
        if (fSignInPlayerInfo != null) {
            val hiveProviderInfo = fSignInPlayerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
            val hiveSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
            if (hiveProviderInfo != null && hiveSession.isNullOrBlank()) {
                AuthV4Network.Membership.getSession(
                    signInPlayerInfo = fSignInPlayerInfo,
                    callback = ProfileSessionCallback(
                        fApiName = fApiName,
                        signInPlayerInfo = fSignInPlayerInfo,
                        targetPlayerId = playerId,
                        showProfileListener = listener,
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
            // With no signed-in player the result is INVALID_SESSION, delivered on the main
            // thread.
            mainLooperHandler.post {
                val result = ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4Null,
                    "[showProfile] Need sign in first."
                )
                listener.onShowProfile(result)
                LoggerImpl.i(fApiName, listener, result)
            }
        }
    }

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
            mainLooperHandler.post {
                listener.onShowInquiry(result)
                LoggerImpl.i(fApiName, listener, result)
            }
            return
        }

        val showInquiryProviderInfo = fSignInPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        // The inquiry is shown directly when the player is not HIVE-linked, when no player is
        // signed in, or when a member session already exists. Only a HIVE-linked player without a
        // member session fetches one first.
        if (showInquiryProviderInfo == null || !memberSession.isNullOrBlank()) {
            return internalShowInquiry(
                fApiName = fApiName,
                listener = listener
            )
        }

        AuthV4Network.Membership.getSession(
            signInPlayerInfo = fSignInPlayerInfo,
            callback = InquirySessionCallback(
                fApiName = fApiName,
                showInquiryListener = listener
            )
        )
    }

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
            mainLooperHandler.post {
                listener.onShowMyInquiry(result)
                LoggerImpl.i(fApiName, listener, result)
            }
            return
        }

        // Unlike showInquiry, a missing member session is not shown directly here. It needs a
        // HIVE-linked signed-in player to fetch one.
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (!memberSession.isNullOrBlank()) {
            return internalShowMyInquiry(
                fApiName = fApiName,
                listener = listener
            )
        }

        // With no signed-in player or no HIVE provider, the result is
        // AuthV4MyInquiryExpiredSession.
        fSignInPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)?.let {
            AuthV4Network.Membership.getSession(
                signInPlayerInfo = fSignInPlayerInfo,
                callback = MyInquirySessionCallback(
                    fApiName = fApiName,
                    showMyInquiryListener = listener
                )
            )
        } ?: mainLooperHandler.post {
            val result = ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.AuthV4MyInquiryExpiredSession,
                "[showMyInquiry] Need sign in first."
            )
            listener.onShowMyInquiry(result)
            LoggerImpl.i(fApiName, listener, result)
        }
    }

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

        // A player serialized from an earlier session blocks sign-in just as an in-memory player
        // does. The caller must sign out or finish sign-in first.
        val savePlayerInfoData = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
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

        // Set only after all rejections above, so failed checks never leave sign-in marked as
        // running.
        isInProgressSign = true

        val recentDid = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonPostData = JSONObject().putCI()

        val legalData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // Blank or unparsable agreement data only logs and becomes null, and sign-in continues
        // without it.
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
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                .put(HiveKeys.KEY_did, recentDid)
                .put(HiveKeys.KEY_sdk_version, "4.16.0.3")
                .put(HiveKeys.KEY_os_version, Android.getOSVersion())
                .put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
                .put(HiveKeys.KEY_os, Platform.platform)
                .put(HiveKeys.KEY_device_model, Android.deviceModel)
                .put(HiveKeys.KEY_country, Android.country)
                .put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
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
            SignInLaunchCallback(
                fJsonData = fJsonPostData,
                fApiName = fApiName,
                signInListener = listener
            )

        // Sign-in continues in the UI activity. The listener is answered by SignInLaunchCallback,
        // not by this method.
        HiveUiActivity.launch(
            activity = HiveActivity.recentActivity,
            callback = launchCallback
        )
    }

}
