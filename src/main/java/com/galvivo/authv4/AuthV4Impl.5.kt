package com.galvivo.authv4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import java.util.concurrent.CountDownLatch

internal object AuthV4Impl {
    internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())
    internal var recentConflictPlayerInfo: PlayerInfo? = null
    /**
     * Every assignment, null included, persists the value with the current isAutoSignIn and
     * recomputes hasGoogleProvider, so set isAutoSignIn before assigning.
     */
    var playerInfo: PlayerInfo? = null
        set(value) {
            field = value
            AuthV4Util.saveLastAuthInfo(value, isAutoSignIn)
            setProviders(value)
        }
    var idpList : ArrayList<ProviderType>? = null
    var isSetup = false
    var isAutoSignIn = false
    var hasGoogleProvider = false
    /**
     * One flag guards both connect and disconnect, so a pending call of either makes the other
     * fail with IN_PROGRESS until its finish handler clears it.
     */
    internal var isInProgressSign = false
    var checkProviderListener: AuthV4CheckProviderListener? = null

    private fun onSetupFail(resultApi: ResultAPI) {
        try {
            setupListener?.onHiveAuthV4Setup(resultApi)
        } catch (e: AbstractMethodError) {
            LoggerImpl.w(TAG, "AuthV4SetupListener onHiveAuthV4Setup is unimplemented")
        }

        finishSetup()
    }

    private fun finishSetup() {
        // Dropping the listener keeps a later setup result from reaching it a second time.
        setupListener = null
        isLoginProgress = false
    }

    private fun showTerms(fApiName: String, language: String, listener: AuthV4ShowTermsListener) {
        // The terms UI runs on the calling thread, but the result always reaches the listener on
        // the main thread.
        val resultApi = AuthV4UIManager.showTerms(language)
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
            listener.onAuthV4ShowTerms(resultApi)
        }
    }

    internal fun onSignInFinish(result: ResultAPI, playerInfo: PlayerInfo?, fApiName: String, listener: AuthV4SignInListener) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
        if(playerInfo != null){
            // The login type is recorded before playerInfo is assigned, and only when a player
            // exists.
            HiveAPI.setLoginType(playerInfo.lastAuthProvider)
        }
        // Setup state is cleared before the listener runs, so the listener can start another
        // sign-in.
        finishSetup()
        // A null player here also clears the saved auth info and hasGoogleProvider.
        this.playerInfo = playerInfo
        listener.onHiveAuthV4SignIn(result, playerInfo)
    }

    private fun signInProvider(fApiName: String, providerType: ProviderType, listener: AuthV4SignInListener) {
        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val logMsg = "[SignInProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, logMsg)
            // With no adapter the failure is reported synchronously on the calling thread, and
            // playerInfo becomes null.
            onSignInFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    Code.AuthV4NotSupportedProviderType,
                    logMsg
                ), null, fApiName, listener
            )
            return
        }

        providerAdapter.login(SignInProviderCallback(providerAdapter, fApiName, listener))
    }

    internal fun uploadProfile(
        playerInfo: PlayerInfo,
        providerAdapter: AuthV4ProviderAdapter,
        callback: (ResultAPI) -> Unit
    ) {
        providerAdapter.getProfile(UploadProfileCallback(providerAdapter, playerInfo, callback))
    }

    internal fun memoryReset() {
        // isAutoSignIn is reset before playerInfo so that the null saved by the setter is stored
        // with auto sign-in off.
        isAutoSignIn = false
        isInProgressSign = false
        playerInfo = null
        recentConflictPlayerInfo = null
    }

    private fun setProviders(playerInfo: PlayerInfo?) {
        // Reset first so a null player, or one without a GOOGLE entry, leaves the flag false.
        hasGoogleProvider = false
        playerInfo?.providerInfoData?.forEach { (key, _) ->
            when (key) {
                ProviderType.GOOGLE -> hasGoogleProvider = true
                else -> {}
            }
        }
    }

    fun onStart(activity: Activity) {
    }

    fun onStop(activity: Activity) {
    }

    fun onSetupCanceled() {
        val resultApi = ResultAPI(ResultAPI.CANCELED, Code.AuthV4CancelDialog, "")
        onSetupFail(resultApi)
    }

    fun checkBlacklist(isAppShouldShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // The player is read once, so every later check and the network call see the same value.
        val pInfo = playerInfo

        // A null listener gets no callback at all, only a log entry.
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
            // Early failures are posted to the main thread rather than delivered on the caller's
            // stack.
            mainLooperHandler.post { checkBlacklistLambda43(fApiName, resultBlackList, listener) }
            return
        }

        if (pInfo == null) {
            val logMsg = "[checkBlacklist] Need AuthV4 signIn first"
            LoggerImpl.w(TAG, logMsg)
            mainLooperHandler.post { checkBlacklistLambda44(logMsg, fApiName, listener) }
            return
        }

        AuthV4Network.blacklist(
            playerInfo = pInfo,
            callback = CheckBlacklistCallback(isAppShouldShow, listener, fApiName)
        )
    }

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
            mainLooperHandler.post { checkMaintenanceLambda42(fApiName, resultMaintenance, listener) }
            return
        }

        // Unlike checkBlacklist, this needs setup but no signed-in player.
        AuthV4Network.Provision.getMaintenance(CheckMaintenanceCallback(isAppShouldShow, fApiName, listener))
    }

    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        if (!isSetup) {
            val logMsg = "[checkProvider] Need AuthV4 setup first."
            LoggerImpl.w(TAG, logMsg)
            // Failures here are delivered synchronously on the calling thread, not posted; this
            // path neither reads nor sets isInProgressSign.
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

        providerAdapter.login(CheckProviderCallback(providerAdapter, fApiName, listener))
    }

    @Synchronized
    internal fun onCheckProviderFinish(
        result: ResultAPI,
        providerInfo: ProviderInfo?,
        fApiName: String,
        listener: AuthV4CheckProviderListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
        listener.onHiveAuthV4CheckProvider(result, providerInfo)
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

        // A provider already in the player's map is rejected before any adapter lookup or login.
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

        // Set only once every check has passed; onConnectFinish clears it again.
        isInProgressSign = true
        providerAdapter.login(ConnectCallback(pInfo, providerAdapter, fApiName, listener))
    }

    @Synchronized
    internal fun onConnectFinish(result: ResultAPI, conflictPlayer: PlayerInfo?, fApiName: String, listener: AuthV4ConnectListener) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
        // Cleared before the listener runs, so the listener may call connect or disconnect again
        // at once.
        isInProgressSign = false
        listener.onHiveAuthV4Connect(result, conflictPlayer)
    }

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

        // The stored ProviderInfo is what the server call receives, so a type missing from the map
        // cannot be disconnected.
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

        // Set only after every check passes; onDisconnectFinish clears it.
        isInProgressSign = true
        AuthV4Network.disconnect(playerInfo = pInfo, providerInfo = providerInfo, callback = DisconnectCallback(pInfo, providerType, fApiName, listener))
    }

    @Synchronized
    internal fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4DisconnectListener) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
        // Cleared before the listener runs, so the listener may start another connect or
        // disconnect.
        isInProgressSign = false
        listener.onHiveAuthV4Disconnect(result)
    }

    internal fun setPlayerInfo(value : PlayerInfo?){
        // Goes through the property setter, so this also persists the value and updates
        // hasGoogleProvider.
        playerInfo = value
    }

    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.i("[HiveTalkPlus] getHiveTalkPlusLoginToken")
        val pInfo = playerInfo
        // No setup check here; only a current player is required.
        if (pInfo != null) {
            AuthV4Network.getHiveTalkPlusLoginToken(pInfo, HiveTalkPlusLoginTokenCallback(listener))
        } else {
            LoggerImpl.w(TAG, "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session.")
            val resultApi = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn, "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session.")
            // Without a session the listener is called synchronously on the calling thread with an
            // empty token.
            listener.onAuthV4GetHiveTalkPlusLoginToken(resultApi, "")
        }
    }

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
            mainLooperHandler.post { getProfileLambda22(fApiName, resultAPI, listener) }
            return
        }
        
        // These log and result messages carry the "[connect]" prefix even though they come from
        // getProfile.
        if (pInfo == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")
            val resultAPI = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn, "[connect] Need sign in first.")
            mainLooperHandler.post { getProfileLambda23(fApiName, resultAPI, listener) }
            return
        }

        // Only null is rejected; an empty list is passed on to the server call.
        if (playerIdList == null) {
            LoggerImpl.w(TAG, "[getProfile] player id list is null.")
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidPlayeridList, "[getProfile] player id list is null.")
            mainLooperHandler.post { getProfileLambda24(fApiName, resultAPI, listener) }
            return
        }

        AuthV4Network.ProfileApi.getPlayer(playerIdList, GetProfileCallback(pInfo, fApiName, listener))
    }

    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val pInfo = playerInfo
        // The adapter is looked up before the listener check, but it is used only after setup and
        // the listener are confirmed.
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        val providerFriendList: ArrayList<ProviderFriend> = arrayListOf()
        if (listener == null) {
            val logMsg = "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null."
            LoggerImpl.e(TAG, logMsg)
            return
        }

        if (!isSetup) {
            val logMsg = "[getProviderFriendsList] Need AuthV4 setup first."
            LoggerImpl.w(TAG, logMsg)
            val resultAPI = ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, logMsg)
            mainLooperHandler.post { getProviderFriendsListLambda45(fApiName, resultAPI, listener, providerType) }
            return
        }

        if (provider == null) {
            val logMsg = "[getProviderFriendsList] invalid ProviderType."
            LoggerImpl.w(TAG, logMsg)
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, logMsg)
            mainLooperHandler.post { getProviderFriendsListLambda46(fApiName, resultAPI, listener, providerType) }
            return
        }

        if (pInfo == null) {
            val logMsg = "[getProviderFriendsList] Need sign in first."
            LoggerImpl.w(TAG, logMsg)
            val resultAPI = ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4NeedSignIn, logMsg)
            mainLooperHandler.post { getProviderFriendsListLambda47(fApiName, resultAPI, listener, providerType) }
            return
        }

        // The worker thread waits on the latch until the provider has delivered its friends.
        val countDownLatch = CountDownLatch(1)
        when(providerType){
            ProviderType.FACEBOOK, ProviderType.VK -> {
                // getFriends is started before the thread, so if it finishes synchronously the
                // latch is already at zero and the wait returns at once.
                provider.getFriends(ProviderFriendsCallback(providerFriendList, listener, providerType, countDownLatch))
                // The list is shared with the callback; CountDownLatch guarantees that writes made
                // before countDown are visible once await returns.
                Thread{
                    getProviderFriendsListLambda48(countDownLatch, providerFriendList, pInfo, providerType, listener, fApiName)
                }.start()
            }
            else ->{
                // Only FACEBOOK and VK are supported; any other type fails synchronously on the
                // calling thread instead of being posted.
                val logMsg = "[getProviderFriendsList] try Other provider : Fail."
                LoggerImpl.w(TAG, logMsg)
                val resultAPI = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, logMsg)
                listener.onGetProviderFriendsList(resultAPI, providerType, null)
            }
        }
    }

}
