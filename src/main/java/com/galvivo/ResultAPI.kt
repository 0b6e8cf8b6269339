/*
 * ResultAPI pairs a broad numeric outcome, errorCode, with a detailed Code and a text message, and
 * the SDK's listeners receive it in their callbacks. Callers can pass errorCode, Code and message
 * to the primary constructor, whose @JvmOverloads defaults give Java overloads taking none, one,
 * two or all three arguments. They can also pass only a Code and message and let the secondary
 * constructor choose SUCCESS or FAIL. The outcome constants live in the companion object, while
 * the Code enum carries its own value numbers on a separate scale, and isSuccess and isFailure are
 * computed from errorCode on every read.
 */
package com.galvivo

/**
 * The result that every SDK listener receives. errorCode is the broad outcome, one of the
 * companion constants: SUCCESS is 0 and every failure is above it, so code that keeps "the higher
 * errorCode" keeps a failure over a success. code is the detailed [Code] and message is free text.
 * Only errorCode decides isSuccess: SUCCESS with another code (RefundUser, PromotionStartPlayback)
 * is a success, and CANCELED with Code.Success is a failure.
 */
class ResultAPI @JvmOverloads constructor(
    module: Int = SUCCESS,
    resultCode: Code = Code.Success,
    message: String? = "",
) {

    /**
     * A result built from a code alone is SUCCESS for Code.Success and FAIL for any other code.
     */
    constructor(code: Code, message: String?) : this(if (code == Code.Success) SUCCESS else FAIL, code, message)

    /**
     * A val fixed at construction, unlike code and message, so a result's success cannot change
     * later: reassigning code on ResultAPI(SUCCESS, Code.Fail) leaves isSuccess true. errorCode is
     * tied to code only by the secondary constructor.
     */
    val errorCode: Int = module

    /**
     * Mutable, and changing it never updates errorCode. Example:
     * ResultAPI(Code.IAPV4CancelPayment, null) yields errorCode 1 (FAIL), this code and message
     * "", and setting code = Code.Success afterwards still leaves isFailure true.
     */
    var code: Code = resultCode

    /** A null message is kept as "". */
    var message: String = message ?: ""

    /** The message, under the name the Java bridges and the social JSON builders read. */
    val errorMessage: String
        get() = message

    /** Which layer produced the result; set by AuthV4 network and Hive UI callbacks, else null. */
    var type: ResultType? = null

    /**
     * With all defaults, ResultAPI() has errorCode 0, Code.Success and message "", so this is
     * true; any result built with a module other than SUCCESS reads false here.
     */
    val isSuccess: Boolean
        get() = errorCode == SUCCESS

    /**
     * The exact negation of isSuccess, so every errorCode but 0 counts, from CANCELED (2) up to
     * UNKNOWN (99); callers needing to tell a cancel from an error must compare errorCode or code
     * themselves.
     */
    val isFailure: Boolean
        get() = !isSuccess

    /**
     * Shows errorCode as a bare number and code by its enum name, and omits type; the secondary
     * constructor with Code.IAPV4CancelPayment and a null message prints ResultAPI(errorCode=1,
     * code=IAPV4CancelPayment, message=).
     */
    override fun toString(): String {
        return "ResultAPI(errorCode=$errorCode, code=$code, message=$message)"
    }

    /**
     * Only two layers are named; the type field defaults to null, so checks on it must also handle
     * the unset case.
     */
    enum class ResultType {
        AuthV4,
        HiveUi,
    }

    /**
     * Detailed result codes, numbered by area: Common 0, Auth 1000, AuthV4 2000, IAP 3000,
     * IAPV4 4000, Social 5000, Promotion 6000, UserEngagement 6500, Push 7000, DataStore 8000,
     * PlatformHelper 9000. value is what the native bridges receive as responseCode.
     */
    enum class Code(val value: Int) {
        // Common
        Success(0),
        /**
         * Code.value and errorCode are separate scales that overlap numerically: Fail is 1 like
         * FAIL, but CommonUnknown is 2, which equals CANCELED, so comparing code.value with the
         * companion constants gives wrong matches.
         */
        Fail(1),
        CommonUnknown(2),
        /**
         * Common skips 3 and 4, so value and ordinal differ: RefundUser has ordinal 3 but value 5.
         * Any mapping from a native responseCode back to an entry has to match on value, not on
         * position.
         */
        RefundUser(5),

        // Auth
        AuthCanceled(1000),
        AuthInProgressRequestPermissionViewData(1001),
        AuthInvalidServerResponse(1002),
        AuthInvalidUser(1003),
        AuthMaintenanceActionDefault_DoExit(1004),
        AuthMaintenanceActionDone(1005),
        AuthMaintenanceActionExit_DoExit(1006),
        AuthMaintenanceActionOpenURL_DoExit(1007),
        AuthMaintenanceTimeover_DoExit(1008),
        AuthNetworkErrorCheckMaintenance(1009),
        AuthNetworkErrorRequestAdultConfirm(1010),
        AuthNetworkErrorRequestUpdate(1011),
        AuthNotInitialized(1012),
        AuthResponseFailCheckMaintenance(1013),
        AuthServerResponseNotSuccessful(1014),
        AuthSkipPermissionView(1015),
        AuthUserCanceled(1016),
        AuthUserInBlacklist(1017),
        AuthUserInBlacklistActionDefault_DoExit(1018),
        AuthUserInBlacklistActionDone(1019),
        AuthUserInBlacklistActionExit_DoExit(1020),
        AuthUserInBlacklistActionOpenURL_DoExit(1021),
        AuthUserInBlacklistTimeover_DoExit(1022),
        AuthInProgress(1023),
        AuthInvalidParam(1024),
        AuthInvalidSession(1025),
        /**
         * Auth ends at 1026 and AuthV4 starts at 2000; the gap means no Auth code falls inside the
         * AuthV4 thousand.
         */
        AuthNetworkError(1026),

        // AuthV4
        AuthV4AlreadyAuthorized(2000),
        AuthV4CancelDialog(2001),
        AuthV4ConflictPlayer(2002),
        /**
         * The social JSON builders write error_code literals such as 2003 and 2101, and on this
         * scale those numbers are AuthV4ConflictPlayerHandlingFail and
         * AuthV4WechatResponseFailUserInfo, so a JSON error_code read back through Code.value
         * resolves to these entries.
         */
        AuthV4ConflictPlayerHandlingFail(2003),
        AuthV4FacebookCancel(2004),
        AuthV4FacebookInvalidResponseData(2005),
        AuthV4FacebookResponseError(2006),
        AuthV4FacebookResponseFailGetFriends(2007),
        AuthV4FacebookUserCanceled(2008),
        AuthV4GoogleLoginCancel(2009),
        AuthV4GoogleLogout(2010),
        AuthV4GoogleNeedSignIn(2011),
        AuthV4GoogleNotSupported(2012),
        AuthV4GoogleResponseFailAchievementsIncrement(2013),
        AuthV4GoogleResponseFailAchievementsReveal(2014),
        AuthV4GoogleResponseFailAchievementsUnlock(2015),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(2016),
        AuthV4GoogleResponseFailLogin(2017),
        AuthV4GoogleResponseFailLogout(2018),
        AuthV4GoogleResponseFailShowAchievements(2019),
        AuthV4GoogleResponseFailShowLeaderboards(2020),
        AuthV4GoogleResponseFailUploadProfile(2021),
        AuthV4HIVECancel(2022),
        AuthV4HIVEDialogCancel(2023),
        AuthV4HIVEInvalidParam(2024),
        AuthV4HIVEResponseError(2025),
        AuthV4HelperImplifiedLoginFail(2026),
        AuthV4InProgress(2027),
        AuthV4InProgressSignIn(2028),
        AuthV4InvalidCertification(2029),
        AuthV4InvalidConfigurationXml(2030),
        AuthV4InvalidConflictInfo(2031),
        AuthV4InvalidParam(2032),
        AuthV4InvalidParamDid(2033),
        AuthV4InvalidParamPlayerID(2034),
        AuthV4InvalidPlayeridList(2035),
        AuthV4InvalidProviderType(2036),
        AuthV4InvalidResponseData(2037),
        AuthV4InvalidSavedPlayerInfo(2038),
        AuthV4InvalidSession(2039),
        AuthV4InvalidSigninSelection(2040),
        AuthV4JsonException(2041),
        AuthV4LineCancel(2042),
        AuthV4LineInvalidParam(2043),
        AuthV4LineNetworkError(2044),
        AuthV4LineResponseError(2045),
        AuthV4MaintenanceActionDefault_DoExit(2046),
        AuthV4MaintenanceActionDone(2047),
        AuthV4MaintenanceActionExit_DoExit(2048),
        AuthV4MaintenanceActionOpenURL_DoExit(2049),
        AuthV4MaintenanceTimeover_DoExit(2050),
        /**
         * 2051 is skipped after AuthV4MaintenanceTimeover_DoExit, and 2057 is skipped after
         * AuthV4NotSupportedProviderType, so an offset from 2000 does not give the ordinal of an
         * AuthV4 entry.
         */
        AuthV4NeedSignIn(2052),
        AuthV4NetworkError(2053),
        AuthV4NotInitialized(2054),
        AuthV4NotRegisteredDevice(2055),
        AuthV4NotSupportedProviderType(2056),
        AuthV4OnRunningV1(2058),
        AuthV4PlayerChange(2059),
        AuthV4PlayerResolved(2060),
        AuthV4ProfileResponseFail(2061),
        AuthV4ProviderAlreadyConnected(2062),
        AuthV4ProviderAlreadyDisconnected(2063),
        AuthV4ProviderLoginCancel(2064),
        AuthV4ProviderMissingKey(2065),
        AuthV4ProviderNotSupportGetFriends(2066),
        AuthV4ProviderNotSupportedMyInquiry(2067),
        AuthV4QQCancel(2068),
        AuthV4QQCancelLogin(2069),
        AuthV4QQCancelUploadProfile(2070),
        AuthV4QQInvalidResponseData(2071),
        AuthV4QQNetworkErrorUploadProfile(2072),
        AuthV4QQNotInitialized(2073),
        AuthV4QQResponseFailUploadProfile(2074),
        AuthV4ResponseFailCheckProvider(2075),
        AuthV4ResponseFailGetFriendList(2076),
        AuthV4ResponseFailProviderUserID(2077),
        AuthV4ServerResponseError(2078),
        AuthV4SessionExist(2079),
        AuthV4SessionNotExist(2080),
        AuthV4SigninFirst(2081),
        AuthV4SkipPermissionView(2082),
        AuthV4UserInBlacklist(2083),
        AuthV4VKCancel(2084),
        AuthV4VKCancelLogin(2085),
        AuthV4VKInProgress(2086),
        AuthV4VKInvalidSession(2087),
        AuthV4VKNotInitialized(2088),
        AuthV4VKResponseError(2089),
        AuthV4VKResponseFailGetFriends(2090),
        AuthV4VKResponseFailLogin(2091),
        AuthV4VKResponseFailLogout(2092),
        AuthV4VKResponseFailUploadProfile(2093),
        AuthV4VKTokenResponseError(2094),
        AuthV4WebviewDialogError(2095),
        AuthV4WechatInProgress(2096),
        AuthV4WechatLoginCancel(2097),
        AuthV4WechatNotSupportedRequest(2098),
        AuthV4WechatResponseError(2099),
        AuthV4WechatResponseFailLogin(2100),
        AuthV4WechatResponseFailUserInfo(2101),
        AuthV4WeverseInProgressLoginLogout(2102),
        AuthV4WeverseLoginCancel(2103),
        AuthV4WeverseNetworkError(2104),
        AuthV4WeverseNotSupported(2105),
        AuthV4WeverseResponseFailLogin(2106),

        // IAP
        IAPAppleReceiptNotConnected(3000),
        IAPBlockedUser(3001),
        IAPCancelPayment(3002),
        IAPEmptyMarketURL(3003),
        IAPEmptyProduct(3004),
        IAPFailMarketInitialize(3005),
        IAPFailPayment(3006),
        IAPFailRestore(3007),
        IAPInProgressMarketSelection(3008),
        IAPInProgressPurchasing(3009),
        IAPInProgressRestoring(3010),
        IAPInvalidParamEmptyMarketPID(3011),
        IAPInvalidParamLocationCode(3012),
        IAPLebiBalanceNetworkError(3013),
        IAPLebiBalanceParamJsonException(3014),
        IAPLebiInitializeJsonException(3015),
        IAPLebiInitializeNetworkError(3016),
        IAPLebiInternalRequestException(3017),
        IAPLebiPostException(3018),
        IAPLebiPurchaseJsonException(3019),
        IAPLebiPurchaseNetworkError(3020),
        IAPLebiRestoreNetworkError(3021),
        IAPLebiVerifyOrderJsonException(3022),
        IAPLebiVerifyOrderNetworkError(3023),
        IAPMarketNotSupportedAPI(3024),
        IAPNeedLogin(3025),
        IAPNeedRestore(3026),
        IAPNeedShopInitialize(3027),
        IAPNetworkError(3028),
        IAPNotInitialize(3029),
        IAPNotSelectedMarket(3030),
        IAPNotSupportedMarket(3031),
        IAPNothingToRestore(3032),
        IAPPlayStorePending(3033),
        IAPPlayStoreQueryInventoryFail(3034),
        IAPPlayStoreSetupFail(3035),
        IAPPromoCodeAlreadyUsed(3036),
        IAPPromoCodeMatchMultiMarketPID(3037),
        IAPPromoCodeNotMatchMarketPID(3038),
        IAPPurchaseParamJsonException(3039),
        IAPServerDefaultError(3040),
        IAPShopInfoParamJsonException(3041),

        // IAPV4
        IAPV4CancelMarketSelect(4000),
        IAPV4CancelPayment(4001),
        IAPV4EmptyMarketList(4002),
        IAPV4EmptyMarketToSelect(4003),
        IAPV4EmptyMarketURL(4004),
        IAPV4EmptyParamMarketPID(4005),
        IAPV4EmptyProductList(4006),
        IAPV4FailMarketConnect(4007),
        IAPV4FailPayment(4008),
        IAPV4FailToRestore(4009),
        IAPV4FinishMarketPidEmpty(4010),
        IAPV4InProgressMarketConnect(4011),
        IAPV4InProgressMarketSelect(4012),
        IAPV4InProgressPurchasing(4013),
        IAPV4InProgressRestoring(4014),
        IAPV4LebiBalanceNetworkError(4015),
        IAPV4LebiBalanceParamJsonException(4016),
        IAPV4LebiFinishFail(4017),
        IAPV4LebiInitializeJsonException(4018),
        IAPV4LebiInitializeNetworkError(4019),
        IAPV4LebiInternalRequestException(4020),
        IAPV4LebiPostException(4021),
        IAPV4LebiPurchaseJsonException(4022),
        IAPV4LebiPurchaseNetworkError(4023),
        IAPV4LebiRestoreNetworkError(4024),
        IAPV4LebiVerifyOrderJsonException(4025),
        IAPV4LebiVerifyOrderNetworkError(4026),
        IAPV4MarketNotSupportedAPI(4027),
        IAPV4NeedMarketConnect(4028),
        IAPV4NeedRestore(4029),
        IAPV4NeedSignIn(4030),
        IAPV4NetworkError(4031),
        IAPV4NotInitialize(4032),
        IAPV4NotSupportedMarket(4033),
        IAPV4NothingToRestore(4034),
        IAPV4OneStoreError(4035),
        IAPV4OneStoreFailPayment(4036),
        IAPV4OneStoreFinishFail(4037),
        IAPV4OneStoreInvalidResponseData(4038),
        IAPV4OneStoreNeedSignIn(4039),
        IAPV4OneStoreNetworkError(4040),
        IAPV4OneStoreProductNotExist(4041),
        IAPV4OneStoreResponseError(4042),
        IAPV4PlayStoreFinishFail(4043),
        IAPV4PlayStorePending(4044),
        IAPV4PlayStoreQueryInventoryFail(4045),
        IAPV4PlayStoreSetupFail(4046),
        IAPV4ProductInfoJsonException(4047),
        IAPV4ProductNotExist(4048),
        IAPV4ProductNotExistInIAPServer(4049),
        IAPV4PromoteMarketPidEmpty(4050),
        IAPV4PurchaseParamJsonException(4051),
        IAPV4ResponseError(4052),
        IAPV4ServerResponseError(4053),

        // Social
        SocialCancelConnect(5000),
        SocialCancelGetPictureFromGallery(5001),
        SocialCancelSharePhoto(5002),
        SocialFacebookCancelGetFriends(5003),
        SocialFacebookCancelGetProfile(5004),
        SocialFacebookCancelPost(5005),
        SocialFacebookCancelSendMessage(5006),
        SocialFacebookCancelShowInvitation(5007),
        SocialFacebookException(5008),
        SocialFacebookInvalidParamPost(5009),
        SocialFacebookOperationException(5010),
        SocialFacebookResponseFailGetFriends(5011),
        SocialFacebookResponseFailGetProfile(5012),
        SocialFacebookResponseFailPost(5013),
        SocialFacebookResponseFailSendMessage(5014),
        SocialFacebookResponseFailShowInvitation(5015),
        SocialFacebookServiceException(5016),
        SocialGoogleCancelConnect(5017),
        SocialGoogleCancelGetFriends(5018),
        SocialGoogleCancelGetProfile(5019),
        SocialGoogleInProgressConnect(5020),
        SocialGoogleNetworkErrorUpdateServerFlag(5021),
        SocialGoogleNotInitialized(5022),
        SocialGoogleResponseFailConnect(5023),
        SocialGoogleResponseFailGetProfile(5024),
        SocialGoogleResponseFailUpdateServerFlag(5025),
        SocialHIVEInvalidParamGetProfiles(5026),
        SocialHIVEInvalidParamSendInvitationMessage(5027),
        SocialHIVEInvalidParamSendMessage(5028),
        SocialHIVEInvalidSession(5029),
        SocialHIVENetworkErrorDeviceRegistered(5030),
        SocialHIVENetworkErrorFriendsReceiveList(5031),
        SocialHIVENetworkErrorFriendsRejectRequest(5032),
        SocialHIVENetworkErrorFriendsRequest(5033),
        SocialHIVENetworkErrorGetFriends(5034),
        SocialHIVENetworkErrorGuestAuth(5035),
        SocialHIVENetworkErrorGuestCreate(5036),
        SocialHIVENetworkErrorGuestGenerate(5037),
        SocialHIVENetworkErrorGuestKey(5038),
        SocialHIVENetworkErrorGuestLogin(5039),
        SocialHIVENetworkErrorGuestStatusSaveData(5040),
        SocialHIVENetworkErrorMessageNotiCount(5041),
        SocialHIVENetworkErrorSaveDataDelete(5042),
        SocialHIVENetworkErrorSaveDataDownload(5043),
        SocialHIVENetworkErrorSaveDataUpload(5044),
        SocialHIVENetworkErrorSendInvitationMessage(5045),
        SocialHIVENetworkErrorSendMessage(5046),
        SocialHIVENetworkErrorUploadImage(5047),
        SocialHIVENetworkErrorUserMeNotification(5048),
        SocialHIVENetworkErrorWallWrite(5049),
        SocialHIVENotInitialized(5050),
        SocialHIVEResponseFail(5051),
        SocialHIVEResponseFailGetBadgeInfo(5052),
        SocialHIVEResponseFailGetFriends(5053),
        SocialHIVEResponseFailGetMyProfile(5054),
        SocialHIVEResponseFailGetPictureFromCamera(5055),
        SocialHIVEResponseFailGetPictureFromChooser(5056),
        SocialHIVEResponseFailGetPictureFromGallery(5057),
        SocialHIVEResponseFailGetProfiles(5058),
        SocialHIVEResponseFailSendMessage(5059),
        SocialHIVEResponseFailSetMyProfile(5060),
        SocialHIVESocialDialogClosed(5061),
        SocialHIVESocialRequestError(5062),
        SocialInvalidParam(5063),
        SocialNeedSignIn(5064),
        SocialProviderNotInitialized(5065),
        SocialResponseFailConnect(5066),
        SocialResponseFailGetPictureFromGallery(5067),
        SocialResponseFailSharePhoto(5068),

        // Promotion
        PromotionAlreadyShowing(6000),
        PromotionCancelPlayback(6001),
        PromotionFinishPlayback(6002),
        PromotionInvalidResponseData(6003),
        PromotionNetworkError(6004),
        PromotionNotInitialized(6005),
        PromotionServerResponseError(6006),
        PromotionShareFailed(6007),
        PromotionShowDialogFail(6008),
        PromotionStartPlayback(6009),
        PromotionYTPlayerError(6010),

        // UserEngagement
        UserEngagementAlreadySetReady(6500),
        UserEngagementEmptyCouponId(6501),
        UserEngagementEmptyMarketPid(6502),
        UserEngagementListenerNotRegistered(6503),
        UserEngagementNotLogined(6504),
        UserEngagementResponseFail(6505),

        // Push
        PushAgeGateUnder13(7000),
        PushInvalidParamLocalPush(7001),
        PushInvalidParamRemotePush(7002),
        PushNotInitialized(7003),

        // DataStore
        DataStoreDisabled(8000),
        DataStoreInvalidParam(8001),
        DataStoreNeedSignIn(8002),
        DataStoreNotExistColumn(8003),
        DataStoreNotExistKey(8004),
        DataStoreNotExistPublicKey(8005),
        DataStoreNotInitialized(8006),
        DataStoreResponseError(8007),

        // PlatformHelper
        PlatformHelperEmptyPermissions(9000),
        /**
         * The semicolon ends the entries; key returns the entry name, so renaming an entry changes
         * which string resource is looked up for its message.
         */
        PlatformHelperOSVersionNotSupported(9001);

        /** Name of the string resource that holds the localized message for this code. */
        val key: String
            get() = name
    }

    /**
     * Plain vals rather than const, so Java reaches them through the companion getter, for example
     * ResultAPI.Companion.getSUCCESS(), and they are not compile-time constants.
     */
    companion object {
        /**
         * The default module of the primary constructor and the only errorCode that isSuccess
         * accepts.
         */
        val SUCCESS = 0
        /**
         * The errorCode the secondary constructor gives every Code except Code.Success, whatever
         * area that code belongs to.
         */
        val FAIL = 1
        val CANCELED = 2
        val INVALID_PARAM = 3
        val NOT_SUPPORTED = 4
        val IN_PROGRESS = 5
        /**
         * TIMEOUT (6) and NETWORK (7) are separate outcomes, so a caller handling connectivity
         * problems must test both.
         */
        val TIMEOUT = 6
        val NETWORK = 7
        val NEED_INITIALIZE = 8
        val RESPONSE_FAIL = 9
        val INVALID_SESSION = 10
        val NEED_RESTORE = 11
        val RESTORE_NOT_OWNED = 12
        /**
         * RESTORE_NOT_OWNED (12) and NOT_OWNED (13) are different values; a check against one does
         * not cover the other.
         */
        val NOT_OWNED = 13
        val ITEM_PENDING = 14
        val ITEM_DELIVERY_DELAYED = 15
        val MARKET_EMPTY = 16
        val DUPLICATED_PROMOTION_CODE = 17
        val DEVELOPER_ERROR = 18
        val BLACKLIST = 19
        val AUTHORIZED = 20
        val CONFLICT_PLAYER = 21
        /**
         * PLAYER_CHANGE (22) is the highest value in the contiguous run that starts at SUCCESS.
         */
        val PLAYER_CHANGE = 22
        /**
         * The run jumps from 22 to 98, so values 23 to 97 have no name here, and a result built
         * with one of them still reads as a failure and prints only its number.
         */
        val UNDEFINED = 98
        /**
         * UNKNOWN (99) is the largest constant.
         */
        val UNKNOWN = 99
    }
}
