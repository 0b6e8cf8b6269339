package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Process-wide singleton. Its fields are shared by every caller and read and written without
 * locking, so isInProgressSign works as a one-at-a-time flag, not a lock.
 */
internal object AuthV4Impl {
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    private val setupScope = CoroutineScope(Dispatchers.Default)
    internal var isSetup: Boolean = false
    private var checkProviderListener: AuthV4CheckProviderListener? = null
    internal var recentConflictPlayerInfo: PlayerInfo? = null
    /**
     * While true, selectConflict, resolveConflict and showAdultConfirm reject new calls with
     * IN_PROGRESS before doing any work.
     */
    internal var isInProgressSign = false

    private var playerInfo: PlayerInfo? = null

    // region [public method]
    /**
     * 계정 상태 변경에 대한 listener를 등록합니다.
     *
     * @param listener [AuthV4.AuthV4CheckProviderListener] 계정 상태 변경에 대한 callback
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        val TAG = "[setProviderChangedListener]"
        // A null listener is only logged, so this method can never clear a registered listener.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "$TAG AuthV4SignInListener is null")
            return
        }

        checkProviderListener = listener
    }

    fun setCheckProviderListener(checkProviderListener: AuthV4CheckProviderListener?) {
        // Unlike setProviderChangedListener, this accepts null and so clears the listener.
        this.checkProviderListener = checkProviderListener
    }

    /**
     * AuthV4 초기화
     * @param setupListener [AuthV4.AuthV4SetupListener]
     */
    fun setup(setupListener: AuthV4SetupListener?) {
        // The listener runs on a Default-dispatcher thread, not the main thread, and the only
        // result it receives is SUCCESS.
        setupScope.launch {
            // 프로바이더 초기화가 끝날 때까지 대기
            suspendCancellableCoroutine<Unit> { continuation ->
                AuthV4ProviderAdapter.initialize { continuation.resume(Unit) }
            }
            // Reached only after initialize invokes its callback; if that callback never fires,
            // the listener is never called.
            setupListener?.onSetupFinish(ResultAPI(ResultAPI.SUCCESS), null)
        }
    }

    /**
     * 충돌한 계정 중 선택한 계정으로 진행
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        val TAG = "[selectConflict]"
        // Captured before the checks so every early failure reports the same API name.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "$TAG AuthV4SignInListener is null.")
            return
        }

        // The checks run in a fixed order (setup, in progress, signed in, conflict data), and the
        // first one that fails decides the reported code.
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
        // A null conflict player and an empty provider map both land here, because the null-safe
        // chain makes isNullOrEmpty true for null.
        if (conflictPlayerInfo?.providerInfoData.isNullOrEmpty()) {
            LoggerImpl.w(AuthV4.TAG, "$TAG Conflict PlayerInfo is null.")
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "$TAG Conflict PlayerInfo is null."), null, fApiName, listener)
            return
        }

        var conflictProviderInfo: ProviderInfo? = null

        // The conflict player is known to be non-null here because the previous check returned on
        // null. Only the first non-null ProviderInfo in map iteration order is used, and any other
        // providers on that player are ignored.
        for (providerInfo in conflictPlayerInfo!!.providerInfoData.values) {
            if (providerInfo != null) {
                conflictProviderInfo = providerInfo
                break
            }
        }

        // Reached when the map has entries but every value is null.
        if (conflictProviderInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "$TAG Conflict ProviderInfo is null. ")
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "$TAG Conflict ProviderInfo is null. "), null, fApiName, listener)
            return
        }

        // Set only after all validation passes, so a rejected call never leaves the flag set.
        isInProgressSign = true

        // Choosing the signed-in player's id keeps that player and binds the conflicting provider
        // to it. Any other id takes the switch path, and it is not compared against the
        // conflicting player's id.
        if (localPlayerInfo.playerId == selectedPlayerId) { // 현 로그인 player 선택
            internalSelectConflictBind(localPlayerInfo, conflictPlayerInfo, conflictProviderInfo!!, fApiName, listener)
        } else { // 기존 player 선택
            internalSelectConflictSwitch(localPlayerInfo, conflictProviderInfo!!, fApiName, listener)
        }
    }

    /**
     * Maps a provider type to its localized display name. Types not listed and resource lookups
     * that return null both fall through to the empty string at the end.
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
            // Posted to the main looper, so this failure reaches the listener later on the main
            // thread, never inline.
            mainLooperHandler.post { listener.onShowChatbotInquiryFinish(result) }
            return
        }

        // With no signed-in player or no HIVE provider, the session fetch is skipped and the
        // inquiry opens directly.
        val hiveProviderInfo = localPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val memberSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

        // 멤버 세션이 없으면 먼저 세션을 받아온 뒤 문의 화면을 연다
        if (null != hiveProviderInfo && memberSession.isNullOrBlank()) {
            // The inquiry opens whether or not getSession succeeds; the fetch only gives the
            // screen a chance to have a member session first.
            AuthV4Network.Membership.getSession(localPlayerInfo, finished = { result, sessionModel ->

                if (null != result && result.isSuccess) {
                    internalShowChatbotInquiry(fApiName, additionalInfo, listener)
                } else {
                    internalShowChatbotInquiry(fApiName, additionalInfo, listener)
                }
            })
        } else {
            internalShowChatbotInquiry(fApiName, additionalInfo, listener)
        }
    }

    fun setRecentConflictPlayerInfo(playerInfo: PlayerInfo) {
        this.recentConflictPlayerInfo = playerInfo
    }

    /**
     * 계정 재설정
     */
    fun reset() {

        // Reset is a sign-out whose result is discarded.
        signOut(object : AuthV4SignOutListener {
            override fun onSignOutFinish(result: ResultAPI) {
            }
        })
    }

    /**
     * 계정 충돌 해결
     *
     * @see AuthV4.resolveConflict
     * @param listener [AuthV4ResolveConflictListener]
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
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
            Android.runOnMainThread { listener.onResolveConflictFinish(result) }
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[resolveConflict] Sign is already in progress.")
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[resolveConflict] Sign is already in progress.")
            Android.runOnMainThread { listener.onResolveConflictFinish(result) }
            return
        }

        if (null == localPlayerInfo) {
            LoggerImpl.w(TAG, "[resolveConflict] Need sign in first.")
            val result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[resolveConflict] Need sign in first.")
            Android.runOnMainThread { listener.onResolveConflictFinish(result) }
            return
        }

        // Both a missing conflict player and an empty provider map are treated as invalid conflict
        // info.
        if (null == conflictPlayerInfo || conflictPlayerInfo.providerInfoData.isEmpty()) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict PlayerInfo is null.")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict PlayerInfo is null.")
            Android.runOnMainThread { listener.onResolveConflictFinish(result) }
            return
        }

        var conflictProviderInfo: ProviderInfo? = null
        // As in selectConflict, only the first non-null provider of the conflicting player is
        // considered.
        for (providerInfo in conflictPlayerInfo.providerInfoData.values) {
            if (null != providerInfo) {
                conflictProviderInfo = providerInfo
                break
            }
        }

        if (null == conflictProviderInfo) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict ProviderInfo is null. ")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict ProviderInfo is null. ")
            Android.runOnMainThread { listener.onResolveConflictFinish(result) }
            return
        }
        val conflictProviderType = conflictProviderInfo!!.providerType

        // Cleared in onLogoutFinish when the provider's logout completes.
        isInProgressSign = true

        val adapter = AuthV4ProviderAdapter.getInstance(conflictProviderType)
        if (null == adapter) {
            val errorMsg = "[resolveConflict] this provider type is invalid. : $conflictProviderType"
            LoggerImpl.w(TAG, errorMsg)
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, errorMsg)
            Android.runOnMainThread { listener.onResolveConflictFinish(result) }
            return
        }

        // Resolving the conflict here means only logging out the conflicting provider. SUCCESS is
        // reported once logout finishes, because onLogoutFinish carries no result to check.
        adapter.logout(object : ThirdPartyLogoutListener {
            override fun onLogoutFinish() {
                isInProgressSign = false

                val message = "[resolveConflict] Sign out finish : $conflictProviderType"
                LoggerImpl.i(TAG, message)

                mainLooperHandler.post { listener.onResolveConflictFinish(ResultAPI(ResultAPI.SUCCESS)) }
            }
        })
    }

    /**
     * 성인 인증 화면 표시
     *
     * @param listener [AuthV4AdultConfirmListener]
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showAdultConfirm] need setup first")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first")
            mainLooperHandler.post { listener.onShowAdultConfirmFinish(result) }
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.")
            val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[selectConflict] Sign is already in progress.")
            mainLooperHandler.post { listener.onShowAdultConfirmFinish(result) }
            return
        }

        val localPlayerInfo = playerInfo
        if (localPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Need sign in first.")
            val result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first.")
            mainLooperHandler.post { listener.onShowAdultConfirmFinish(result) }
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        // Launched from the most recently tracked activity; only onUiResult acts on the outcome.
        HiveUiActivity.Companion.launch(HiveActivity.recentActivity, intent, object : IHiveUiCallback {
            override fun onUiFinished(code: Int, result: Int, resultIntent: Intent?) {

            }

            override fun onUiLaunched(ui: HiveUiActivity) {

            }

            override fun onUiProcessed(uiCode: String, code: Int, result: Int, resultIntent: Intent?) {

            }

            override fun onUiResult(ui: HiveUiActivity, code: Int, result: Int, resultIntent: Intent?) {
                // The UI activity is finished before the listener runs.
                ui.finish()

                // Only RESULT_OK counts as success; any other result code is reported as a user
                // cancel.
                if (result == Activity.RESULT_OK) {
                    listener.onShowAdultConfirmFinish(ResultAPI(ResultAPI.SUCCESS))
                } else {
                    listener.onShowAdultConfirmFinish(ResultAPI(ResultAPI.UI_USER_CANCELED, ResultAPI.Code.UiUserCanceled, "[showAdultConfirm] User canceled"))
                }
            }

        })

    }

    fun setFacebookPermission(permission: List<String>?) {
        // A null list leaves the existing Facebook permission configuration unchanged.
        if (permission == null) {
            return
        }
        com.prilerex.hivecore.Configuration.setFacebookPermissionList(permission)
    }

    /**
     * 권한 데이터 요청
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Adds a log line only; the result and data pass through to the caller's listener
        // unchanged.
        PermissionImpl.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewDataResult(result: ResultAPI, data: Permission.PermissionViewData?) {
                LoggerImpl.i(AuthV4.TAG, "[$fApiName] $result")
                listener.onPermissionViewDataResult(result, data)
            }
        })
    }
    // endregion
}
