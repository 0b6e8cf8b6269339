package com.galvivo.authv4

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.ProviderType.AUTO
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.AuthV4.TAG
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Keys.PLAYER_INFO_SERIALIZE
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity

class AuthV4Impl internal constructor() {

    companion object {

        /**
         * Bound to the main thread, so posted callbacks always run there.
         */
        private val mainLooperHandler = Handler(Looper.getMainLooper())

        /**
         * These flags live in the companion object, so they are shared by every instance in the
         * process.
         */
        private var isSetup = false

        private var isInProgressSign = false
        private var isInProgressTerms = false
    }

    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?){
        val fApiName = LoggerImpl.getCallMethodName(2)

        // With no listener, the call returns without any result, since there is nothing to report
        // to.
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
            // Posted to the main looper, so the listener never runs inside the caller's stack. The
            // in-progress result below is delivered directly instead.
            mainLooperHandler.post { listener.onAuthV4ShowTerms(result) }
            return
        }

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

        // Terms use their own flag, separate from isInProgressSign, so terms and sign-in can be
        // open at the same time.
        isInProgressTerms = true

        val reviewUrl : String? = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL)
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: ${reviewUrl}")

        val hiveActivity = HiveActivity.getRecentActivity()

        val launchCallback = object : HiveUiActivity.LaunchCallback {

            override fun launch(intent: Intent) {
                intent.action = HiveUiActivity.ACTION_TERMS
                intent.putExtra(HiveUiActivity.PARAM_TERMS_REVIEW_URL, reviewUrl)

                // The recent activity is read again here, when the intent starts, instead of using
                // hiveActivity, so the result returns to whichever activity is current at launch.
                HiveActivity.getRecentActivity().startActivityForResult(intent, HiveUiActivity.REQ_CODE_SHOW_TERMS)
            }

            override fun onResult(requestCode: Int, resultCode: Int, intent: Intent?) {

                val result : ResultAPI = if (resultCode == HiveUiActivity.RESULT_SUCCESS) {

                    ResultAPI()
                } else {
                    ResultAPI(
                            ResultAPI.DIALOG_FAIL,
                            Code.HiveUiFail,
                            "[showTerms] HiveUiActivity return fail."
                    )
                }

                // The flag is cleared before the listener runs, so the listener may call showTerms
                // again straight away.
                isInProgressTerms = false
                listener.onAuthV4ShowTerms(result)
            }

            override fun onFailSafe(result: ResultAPI) {

                isInProgressTerms = false
                listener.onAuthV4ShowTerms(result)
            }
        }

        HiveUiActivity.launch(hiveActivity, launchCallback)
    }

    /**
     * Locks this instance for the whole check-and-set of isInProgressSign.
     */
    @Synchronized
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        this.signIn(providerType, null, listener)
    }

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

        // A stored session and the provider must agree. With a session, only AUTO is accepted.
        // Without one, AUTO is refused. For example, GOOGLE with a stored session gives
        // AuthV4SessionExist.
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

        // A reported error here means the caller should sign in with a real provider first.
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

        // The flag is raised only after every check above has passed, so a rejected call never
        // leaves it set. signOut and signInWithAuthKey share this same flag, so only one of these
        // runs at a time.
        isInProgressSign = true

        when(providerType){
            GUEST -> {
                // A non-blank web token skips reCAPTCHA. Otherwise guest sign-in always goes
                // ahead: a missing Google provider, a blank token or a reCAPTCHA error each
                // continue with a null token instead of failing.
                if(tokenFromWeb.isNullOrBlank()){
                    val googleProvider = AuthV4ProviderAdapter.getInstance(GOOGLE)
                    if(googleProvider == null){
                        internalSignInGuest(fApiName, null, listener)
                        LoggerImpl.w(TAG, "[reCAPTCHA] Google Provider is null.")
                        return
                    }

                    googleProvider.executeRecaptcha(object : AuthV4ProviderAdapter.SafetyRecaptchaCallback {
                        override fun onToken(token: String) {
                            // reCaptcha token is valid
                            if(token.isNotBlank()) {
                                LoggerImpl.d(TAG, "[reCAPTCHA] Succeeded.")
                                internalSignInGuest(fApiName, token, listener)

                                // reCaptcha incorrect
                            } else {
                                LoggerImpl.d(TAG, "[reCAPTCHA] Failed. reCaptcha incorrect, try again.")
                                internalSignInGuest(fApiName, null, listener)
                            }
                        }

                        override fun onError(result: ResultAPI) {
                            LoggerImpl.d(TAG, "[reCAPTCHA] Failed.\n$result")
                            internalSignInGuest(fApiName, null, listener)
                        }
                    })

                } else {
                    LoggerImpl.d(TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                    internalSignInGuest(fApiName, tokenFromWeb, listener)
                }
            }
            // AUTO reaches this point only when a stored session exists.
            AUTO -> internalSignInPlayer(fApiName, listener)
            else -> signInProvider(fApiName, providerType, listener)
        }
    }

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

        // This check comes before the session lookup, so a blank key is reported even when a
        // session exists. Past it, authKey is known to be non-null.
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

        // Unlike signIn, there is no AUTO case here. Any stored session rejects the call.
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

        processGamerId(authKey, fApiName, listener)
    }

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

        isInProgressSign = true;

        // The stored player info is cleared and written to disk before any provider logs out, so
        // the local session is gone whatever result allLogout later reports.
        setPlayerInfo(null);
        Property.INSTANCE.setValue(PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()

        val signOutCallback = object : AuthV4ProviderAdapter.SignOutCallback {

            override fun onFinished(result: ResultAPI) {

                onSignOutFinish(result, fApiName, listener)
            }
        }

        AuthV4ProviderAdapter.allLogout(signOutCallback)
    }

    class Agreement : DataModel, Parcelable {

        enum class ViewMode(val value : String) {
            REQUIRE("require"),
            OPTION("option"),
            ;

            companion object {
                private val map = HashMap<String, ViewMode>()
                init {
                    values().forEach { map[it.value] = it }
                }

                /**
                 * A null key or a key outside "require"/"option" gives null, not an exception.
                 */
                fun getViewMode(key : String?) : ViewMode? {
                    return map[key]
                }
            }
        }

        var did                 : String?       = null
        var country             : String?       = null
        var show                : Boolean       = false
        var VIEWMODE            : ViewMode?     = null
        var type                : String?       = null
        var url                 : String?       = null
        var groupCode           : String?       = null
        var version             : Int           = 0
        var parameter           : MutableMap<String, String>? = null

        var reviewUrl           : String?       = null
        var scheme              : String?       = null
        var agreementExUrl      : String?       = null

        constructor(parcel: Parcel) {
            readFromParcel(parcel)
        }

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

        /**
         * Fields must be read in exactly the order writeToParcel writes them. Changing one side
         * without the other shifts every value after it.
         */
        private fun readFromParcel(parcel: Parcel) {
            did                 = parcel.readString()
            country             = parcel.readString()
            // show travels as 1 or 0. Any value other than 1 reads back as false.
            show                = parcel.readInt() == 1
            // ViewMode travels as its string value. A null or unknown string reads back as a null
            // VIEWMODE.
            VIEWMODE            = ViewMode.getViewMode(parcel.readString())
            type                = parcel.readString()
            url                 = parcel.readString()
            groupCode           = parcel.readString()
            version             = parcel.readInt()

            reviewUrl           = parcel.readString()
            scheme              = parcel.readString()
        }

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

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            // A null VIEWMODE writes a null string, which getViewMode maps back to null.
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)

            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        /**
         * The companion is named CREATOR so Parcelable finds it as the static CREATOR field.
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

    class AuthV4MaintenanceInfoInternal: AuthV4MaintenanceInfo {

        var htmlMessage : String = ""
        var dialogType : AuthV4MaintenanceDialogType = AuthV4MaintenanceDialogType.DEFAULT

        constructor(title : String, message : String, htmlMessage : String, button : String, action : AuthV4MaintenanceActionType, url : String, remainingTime : Int,
        startDate : String, endDate : String, customerButton: String, customerLink: String) : super(title, message, button, action, url, remainingTime, startDate, endDate, customerButton, customerLink) {
            this.htmlMessage = htmlMessage
            // The shown constructor always marks the dialog as BLACKLIST. DEFAULT is only the
            // field's starting value.
            dialogType = AuthV4MaintenanceDialogType.BLACKLIST
        }

            enum class AuthV4MaintenanceDialogType(val value: Int) {
                UNDEFINED(-1),
                DEFAULT(0),
                BLACKLIST(1),
                ;

                /**
                 * For example, BLACKLIST gives "1" and UNDEFINED gives "-1".
                 */
                val stringValue: String
                    get() = this.value.toString()

                companion object {
                    // Only 0 and 1 map to a type. Any other value, -1 included, gives null rather
                    // than UNDEFINED.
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
