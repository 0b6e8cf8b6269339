package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.standalone.HiveLifecycle
import java.util.HashMap

// ----------------------------------------------------------------------------------------------------
// Summary	: 각 스토어나 게스트와 연동을 담당하는 API 클래스
// ----------------------------------------------------------------------------------------------------
object Auth {
//region 변수
    val TAG = Auth::class.java.simpleName

    /**
     * 계정을 보낸다.
     *
     * @return = (Hive.Auth.Account) account
     */
    val account: Account?
        get() {
            // Each read of this property calls AuthImpl again and writes two log lines, so the
            // result is not held here. It can be null, and the result is logged before it is
            // returned.
            LoggerImpl.apiCalledLog(TAG, "")
            val account = AuthImpl.getAccount()
            LoggerImpl.apiReturnLog(TAG, "Account : $account")
            return account
        }

    /**
     * 로그인 타입을 보낸다.
     *
     * @return = (Hive.Auth.LoginType) loginType
     */
    val loginType: LoginType
        get() {
            // Unlike account, this is non-null. Each read queries AuthImpl again and logs the type
            // before returning it.
            LoggerImpl.apiCalledLog(TAG, "")
            val loginType = AuthImpl.getLoginType()
            LoggerImpl.apiReturnLog(TAG, "LoginType : $loginType")
            return loginType
        }
//endregion

//region 초기화
    /**
     * 로그인 SDK 초기화
     *
     * @param listener = (Hive.Auth.AuthInitializeListener) 콜백을 받을 리스너
     */
    fun initialize(listener: AuthInitializeListener) {
        // Unlike the other entry points, this writes no call log, only the return log after
        // AuthImpl.initializeV4 is handed the listener.
        AuthImpl.initializeV4(listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로그인 SDK 초기화 (서버 존 지정)
     *
     * @param zone = (Configuration.ZoneType) 서버 존
     * @param listener = (Hive.Auth.AuthInitializeListener) 콜백을 받을 리스너
     * @param isSDKv1 = (boolean) 사용되지 않음
     */
    fun initializeV1(zone: com.prilerex.hivecore.Configuration.ZoneType, listener: AuthInitializeListener, isSDKv1: Boolean) {
        // Only the zone and listener reach AuthImpl.initializeV1; isSDKv1 is not forwarded. As in
        // initialize, only the return log is written.
        AuthImpl.initializeV1(zone, listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }
//endregion

//region 로그인   
    /**
     * 로그인 요청
     *
     * @param loginType = (Hive.Auth.LoginType) 로그인을 시도할 방식
     * @param listener = (Hive.Auth.AuthLoginListener) 콜백을 받을 리스너
     */
    fun login(loginType: LoginType, listener: AuthLoginListener) {
        // The log shows the type's string value, for example "authType = guest" for GUEST.
        LoggerImpl.apiCalledLog(TAG, "authType = ${loginType.value}, listener = $listener")
        AuthImpl.login(loginType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 선택한 vid로 로그인 요청
     *
     * @param selectedVid = (String) 선택한 계정 vid
     * @param listener = (Hive.Auth.AuthLoginListener) 콜백을 받을 리스너
     */
    fun bindLogin(selectedVid: String, listener: AuthLoginListener) {
        // Only the listener is written to the call log; selectedVid is passed on but never logged.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthImpl.bindLogin(selectedVid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 서버 점검 상태 확인 요청
     *
     * @param isShow = (boolean) 점검 화면 표시 여부
     * @param listener = (Hive.Auth.AuthMaintenanceListener) 콜백을 받을 리스너
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthMaintenanceListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthImpl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
//endregion

//region 기타
    /**
     * 로그 아웃
     *
     * @param listener = (Hive.Auth.AuthLogoutListener) 콜백을 받을 리스너
     */
    fun logout(listener: AuthLogoutListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthImpl.logout(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 약관 재동의 창을 보여준다.
     *
     * @param listener = (Hive.Auth.AuthShowTermsListener) 콜백을 받을 리스너
     */
    fun showTerms(listener: AuthShowTermsListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        // The terms screen is posted to the main thread, so this method can return, and write its
        // return log, before the screen is shown. The listener is called later, not before this
        // call returns.
        Android.runOnMainThread { AuthImpl.showTerms(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 성인 인증
     *
     * @param listener = (Hive.Auth.AuthAdultConfirmListener) 콜백을 받을 리스너
     */
    fun showAdultConfirm(listener: AuthAdultConfirmListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        // As with showTerms, the adult confirmation is posted to the main thread. The return log
        // can appear before the work starts, and the result arrives only through the listener.
        Android.runOnMainThread { AuthImpl.showAdultConfirm(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로그인 선택창을 보여준다.
     *
     * @param currentVidData = (Map<String, Any>) 현재 vid 정보
     * @param usedVidData = (Map<String, Any>) 사용했던 vid 정보
     * @param listener = (Hive.Auth.AuthLoginListener) 콜백을 받을 리스너
     */
    fun showLoginSelection(
        currentVidData: Map<String, Any>,
        usedVidData: Map<String, Any>,
        listener: AuthLoginListener,
    ) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthImpl.showLoginSelection(currentVidData, usedVidData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 페이스북 Permission 설정
     *
     * @param permission = (List<String>)
     */
    fun setFacebookPermission(permission: List<String>) {
        // This setter writes neither a call log nor a return log. The list is handed straight to
        // AuthImpl.
        AuthImpl.setFacebookPermission(permission)
    }

    /**
     * 현재 계정 특성을 permission별 권한을 받아 제공한다.
     *
     * @param listener = (Hive.Permission.PermissionViewDataListener) 콜백을 받을 리스너
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 초기화 정보를 리셋한다.
     */
    fun reset() {
        // The same call and return logging applies as in the other entry points. What gets reset
        // is left entirely to AuthImpl.
        LoggerImpl.apiCalledLog(TAG, "")
        AuthImpl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }
//endregion

//region emergency
    /**
     * 비상모드를 설정한다.
     *
     * @return (boolean) 설정 결과
     */
    fun setEmergencyMode(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // The boolean from AuthImpl is logged and then returned unchanged.
        val result = AuthImpl.setEmergencyMode()
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    /**
     * 비상모드를 설정한다.
     *
     * @param uid  (string) 대상 uid
     * @return (boolean) 설정 결과
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        // A null uid is forwarded as is and appears in the log as "uid = null".
        LoggerImpl.apiCalledLog(TAG, "uid = $uid")
        val result = AuthImpl.setEmergencyModeWithUid(uid)
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

//endregion

//region Listener
// 콜백인터페이스
    /**
     * 콜백 
     *
     */
    interface AuthInitializeListener {
        /**
         * Hive Auth 초기화시 호출되는 콜백 처리
         *
         * @param result = (Hive.Result) 콜백으로 받은 결과값; result.isSuccess() 성공 여부 확인
         * @param authInitResult = (Hive.Auth.AuthInitResult) 초기화 결과 데이터
         */
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }

    /**
     * 콜백
     *
     */
    interface AuthLoginListener {
        /**
         * 로그인 시 호출 되는 콜백 처리
         *
         * @param result = (Hive.Result) 콜백으로 받은 결과값; result.isSuccess() 성공 여부 확인
         * @param loginType = (Hive.Auth.LoginType) 로그인 타입
         * @param currentAccount = (Hive.Auth.Account) 로그인시 생성되거나, 로그인한 계정 정보
         * @param usedAccount = (Hive.Auth.Account) 사용했던 계정 정보
         */
        fun onAuthLogin(
            result: ResultAPI,
            loginType: LoginType,
            currentAccount: Account,
            usedAccount: Account,
        )
    }

    /**
     * 콜백
     *
     */
    interface AuthLogoutListener {
        /**
         * 콜백
         *
         * @param result = (Hive.ResultAPI) 콜백으로 받은 결과값; result.isSuccess() 성공 여부 확인
         */
        fun onAuthLogout(result: ResultAPI)
    }

    /**
     * 서버 점검 콜백
     *
     */
    interface AuthMaintenanceListener {
        /**
         * 서버 점검 상태 확인시 호출되는 콜백 처리
         *
         * @param result = (Hive.ResultAPI)  콜백으로 받은 결과값; result.isSuccess() 성공 여부 확인
         * @param authMaintenanceInfo = (Hive.Auth.AuthMaintenanceInfo) 점검 정보
         */
        fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    /**
     * 콜백
     *
     */
    interface AuthAdultConfirmListener {
        /**
         * 콜백
         *
         * @param result = (Hive.ResultAPI) 콜백으로 받은 결과값; result.isSuccess() 성공 여부 확인
         */
        fun onAuthAdultConfirm(result: ResultAPI)
    }

    /**
     * 콜백
     *
     */
    interface AuthShowTermsListener {
        /**
         * 콜백
         *
         * @param result = (Hive.ResultAPI) 콜백으로 받은 결과값; result.isSuccess() 성공 여부 확인
         */
        fun onAuthShowTerms(result: ResultAPI?)
    }
//endregion

//region enum or class 정의
    /**
     * LoginType 로그인 타입
     *
     */
    enum class LoginType(val value: String) {
        /**
         * These strings are the keys of the lookup map in the companion below.
         */
        GUEST("guest"),
        ACCOUNT("account"),
        SELECT("select"),
        AUTO("auto");

        companion object {
            private val map = HashMap<String, LoginType>()

            /**
             * The lookup map is filled once, from values(), when the companion is first used. Each
             * constant's value string becomes its key. If two constants ever shared a value, the
             * one declared later would replace the earlier entry.
             */
            init {
                for (loginType in values()) {
                    map[loginType.value] = loginType
                }
            }

            /**
             * The match is exact and case-sensitive, so "guest" gives GUEST while "Guest", "" or
             * an unknown key gives null. The keys are the strings declared on the constants above,
             * so renaming one changes what this accepts.
             */
            fun getLoginType(key: String): LoginType? {
                return map[key]
            }
        }

    }

    /**
     * 서버 점검시 클릭 액션 타입
     *
     */
    enum class AuthMaintenanceActionType(val value: Int) {
        /**미정의 */
        UNDEFINED(-1),

        /**재시도 */
        TIMEOVER(0),

        /** 웹링크 이동 */
        OPEN_URL(1),

        /**종료하기 */
        EXIT(2),

        /** 확인 */
        DONE(3);

        /**
         * This is the decimal text of value, for example OPEN_URL gives "1" and UNDEFINED gives
         * "-1".
         */
        val stringValue: String
            get() {
                return value.toString()
            }

        companion object {
            /**
             * 해당 인덱스에 해당하는 Hive.Auth.AuthMaintenanceActionType 타입을 찾아서 보낸다.
             *
             * @param value = (int) Hive.Auth.AuthMaintenanceActionType 에 해당하는 인덱스 번호
             * @return = (Hive.Auth.AuthMaintenanceActionType) 받은 인덱스에 해당하는 타입, 없으면 null
             */
            fun findValue(value: Int): AuthMaintenanceActionType? {
                // Only 0 to 3 are mapped, so UNDEFINED is never returned even though its value is
                // -1. Passing -1, 4 or any other number gives null, so callers must handle null
                // rather than expect UNDEFINED.
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }

    }

//endregion

//region 서브 클래스
// 서브클래스
/*계정 정보*/
    open class Account : HiveLifecycle.HiveAccount {
        /**
         * 계정 데이터
         *
         * @param vid = (string) 계정 vid (guest 없음)
         * @param uid = (string) 계정 uid
         * @param did = (string) 기기 did
         * @param accessToken = (string) 최초 로그인시 액세스 토큰
         */
        constructor(vid: String?, uid: String?, did: String?, accessToken: String?) {
            // This constructor leaves uidSession null; use the five-argument form when a session
            // must be carried.
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
        }

        /**
         * 계정정보
         *
         * @param vid (string) 계정 vid (guest 없음)
         * @param uid (string) 계정 uid
         * @param did (string) 기기 did
         * @param accessToken (string) 최초 로그인시 액세스 토큰
         * @param uidSession (string)  uid session
         */
        constructor(
            vid: String?,
            uid: String?,
            did: String?,
            accessToken: String?,
            uidSession: String?,
        ) {
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
            this.uidSession = uidSession
        }
        /**
         * Every field stays null; all of them are nullable and open to assignment afterwards.
         */
        constructor()

        /**
         * Per the constructor docs, a guest account has no vid, so this can be null even after
         * login.
         */
        override var vid: String? = null
            /**
             * 계정 구분 id
             *
             * @return = (string) vid ex) v2:gp1:00000000-0000-0000-0000-000000000000
             */
            get() = field
        override var uid: String? = null
            /**
             * 계정 구분
             *
             * @return = (string) uid ex) 00000000-0000-0000-0000-000000000000
             */
            get() = field
        override var did: String? = null
            get() = field
        override var accessToken: String? = null
            get() = field
        override var uidSession: String? = null
            get() = field
    }

    /**
     * 초기화 정보
     *
     */
    class AuthInitResult : DataModel {
        /**
         * 로그인 타입
         *
         * @return = (Hive.Auth.LoginType) LoginType
         */
        /** 로그인 타입 */
        var loginType: LoginType = LoginType.GUEST

        /**
         * 기기별 고유 명
         *
         * @return = (String) did
         */
        /** 기기별 고유 명 */
        var did:String? = null

        /**
         * 인증 여부
         *
         * @return = (boolean) isAuthorized
         */
        /** 인증 상태 여부 */
        var isAuthorized = false

        /**
         * PGS 로그인 여부
         *
         * @return = (boolean) isPGSLogin
         */
        /** PGS 로그인 여부 */
        var isPGSLogin = false

        /**
         * PGS Player 이름
         *
         * @return = (String) playerName
         */
        /** PGS Player 이름 */
        var playerName:String? = null

        /**
         * PGS Player Id
         *
         * @return = (String) playerId
         */
        /** PGS Player Id */
        var playerId:String? = null

        /**
         * loginType defaults to GUEST and both flags to false, so an empty result reads as an
         * unauthorized guest.
         */
        constructor()

        /**
         * 초기화 정보
         *
         * @param did = (String) 기기 did
         */
        constructor(did:String?) {
            // Only did is set; loginType stays GUEST and the other fields keep their defaults.
            this.did = did
        }

        /**
         * 초기화 정보
         *
         * @param isAuthorized = (boolean) 인증 여부
         * @param loginType = (Hive.Auth.LoginType) 로그인 타입
         * @param did = (String) 기기 did
         * @param isPGSLogin = (boolean) PGS 로그인 여부
         * @param playerName = (String) PGS Player 이름
         * @param playerId = (String) PGS Player Id
         */
        constructor(
            isAuthorized: Boolean,
            loginType: LoginType,
            did: String?,
            isPGSLogin: Boolean,
            playerName: String?,
            playerId: String?,
        ) {
            // All six fields are set in the order given, replacing every default.
            this.isAuthorized = isAuthorized
            this.loginType = loginType
            this.did = did
            this.isPGSLogin = isPGSLogin
            this.playerName = playerName
            this.playerId = playerId
        }
    }

    /**
     * 서버 점검 정보
     *
     */
    open class AuthMaintenanceInfo : DataModel {
        /** 제목 */
        var title: String = ""

        /** 설명 */
        var message: String = ""

        /**
         * 액션 타입
         *
         * @return (Hive.Auth.AuthMaintenanceActionType) actionType
         */
        /** 액션 타입 */
        var action: AuthMaintenanceActionType? = null

        /**
         * 버튼 텍스트
         *
         * @return (String) buttonText
         */
        /** 버튼 텍스트 */
        var button: String = ""

        /**
         * 버튼 누를시 웹링크 이동
         *
         * @return (String) url
         */
        /** 버튼 누를시 웹링크 이동 */
        var url: String = ""

        /** 내부 전용 데이터 */
        var customerButton: String = ""

        /** 내부 전용 데이터 */
        var customerLink: String = ""

        /**
         * 남은 시간
         *
         * @return (int) remainingTime
         */
        var remainingTime: Int = 0

        /**
         * 추가 버튼(서비스에 따라 없음)
         *
         * @return (List<Hive.Auth.AuthMaintenanceExtraButton>) exButtons
         */
        /** 추가 버튼(서비스에 따라 없음) */
        var exButtons: List<AuthMaintenanceExtraButton>? = null

        /**
         * 원본 Json 데이터
         *
         * @return (String) originResponse
         */
        /** 원본 Json 데이터 */
        var originResponse: String? = ""

        /**
         * The text fields are "", action and exButtons are null, and remainingTime is 0.
         * originResponse is "" rather than null, although its type allows null.
         */
        constructor()

        /**
         * 서버 점검 정보
         *
         * @param title = (String) 제목
         * @param message = (String) 설명
         * @param button = (String) 버튼 텍스트
         * @param action = (Hive.Auth.AuthMaintenanceActionType) 액션 타입
         * @param url = (String) 버튼 누를시 웹링크
         * @param remainingTime = (int) 남은 시간
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
        ) {
            // exButtons stays null and originResponse stays "". customerButton and customerLink
            // keep "".
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
        }

        /**
         * 서버 점검 정보
         *
         * @param title (String) 제목
         * @param message (String) 설명
         * @param button (String) 버튼 텍스트
         * @param action (Hive.Auth.AuthMaintenanceActionType) 액션 타입
         * @param url (String) 버튼 누를시 웹링크
         * @param remainingTime (int) 남은 시간
         * @param customerButton (String) 내부 전용 데이터
         * @param customerLink (String) 내부 전용 데이터
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            customerButton: String,
            customerLink: String,
        ) {
            // This is the only constructor that sets customerButton and customerLink. exButtons
            // stays null here.
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * 서버 점검 정보
         *
         * @param title = (String) 제목
         * @param message = (String) 설명
         * @param button = (String) 버튼 텍스트
         * @param action = (Hive.Auth.AuthMaintenanceActionType) 액션 타입
         * @param url = (String) 버튼 누를시 웹링크
         * @param remainingTime = (int) 남은 시간
         * @param exButtons = (List<Hive.Auth.AuthMaintenanceExtraButton>) 추가버튼(선택)
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            exButtons: List<AuthMaintenanceExtraButton>,
        ) {
            // originResponse stays "" here, and the customer fields keep "".
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
        }

        /**
         * 서버점검 정보
         *
         * @param title = (String) 제목
         * @param message = (String) 설명
         * @param button = (String) 버튼 텍스트
         * @param action = (Hive.Auth.AuthMaintenanceActionType) 액션 타입
         * @param url = (String) 버튼 누를시 웹링크
         * @param remainingTime = (int) 남은 시간
         * @param exButtons = (List<Hive.Auth.AuthMaintenanceExtraButton>) 추가버튼(선택)
         * @param originResponse = (String) 원본 Json 데이터
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            exButtons: List<AuthMaintenanceExtraButton>,
            originResponse: String,
        ) {
            // Only this constructor fills originResponse. The customer fields still keep "".
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
            this.originResponse = originResponse
        }
    }

    /**
     * 점검 확장 버튼
     *
     */
    class AuthMaintenanceExtraButton {
        /**
         * 클릭시 웹 링크로 이동
         *
         * @return = (String) url
         */
        /**클릭시 웹 링크로 이동 */
        var url: String = ""

        /**
         * 버튼에 표기되는 텍스트
         *
         * @return = (String) 텍스트
         */
        /**버튼에 표기되는 텍스트 */
        var button: String = ""

        /**
         * 클릭시 액션 타입
         *
         * @return = (Hive.Auth.AuthMaintenanceActionType) actionType
         */
        /**클릭시 액션 타입 */
        var action: AuthMaintenanceActionType? = null

        /**
         * action stays null and url and button are "", so a button built this way has no action
         * until one is assigned.
         */
        constructor()

        /**
         * 점검 확장 버튼
         *
         * @param action = (Hive.Auth.AuthMaintenanceActionType) 클릭시 액션 타입
         * @param url = (String) 클릭시 웹 링크로 이동
         * @param button = (String) 버튼에 표기되는 텍스트
         */
        constructor(action: AuthMaintenanceActionType, url: String, button: String) {
            // Unlike the no-argument form, action is required here and cannot be null.
            this.action = action
            this.url = url
            this.button = button
        }
    }
//endregion
}
