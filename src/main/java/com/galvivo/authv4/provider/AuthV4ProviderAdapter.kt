/*
 * Provides the base class for login providers, plus a companion object that routes work to them by
 * ProviderType. Each instance adds itself to providerMap when it is constructed. The companion's
 * login and logout first look a type up in that map, then fall back to getInstance. getInstance
 * returns one of three things: a singleton object, a provider registered from outside through
 * setExtAuthV4Provider, or an SDK-backed object when the SDK's class can be found by reflection.
 * Results are posted to the main looper through one shared Handler. Activity lifecycle events are
 * passed on to every provider registered so far.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject

abstract class AuthV4ProviderAdapter(providerType: ProviderType) {
    var myProviderInfo: ProviderInfo = AuthV4.ProviderInfo(providerType)
        internal set
    open var pgsPlayerIdWithGoogleV2: String? = null
    open var pgsServerAccessCodeWithGoogleV2: String? = null
    open var userToken: String? = null

    // Hive config stores Sign in with Apple under its own key
    private fun providerKeyChecker(idpTypeValue: String): String {
        // For example, the SIGNIN_APPLE value becomes "signinwithapple", while every other value
        // is passed through unchanged.
        return if (idpTypeValue == ProviderType.SIGNIN_APPLE.getValue()) "signinwithapple" else idpTypeValue
    }

    open fun executeRecaptcha(listener: (Int, String?) -> Unit) {
        // The default implementation calls the listener right away on the calling thread, passing
        // -99 and null. Subclasses override it.
        listener(-99, null)
    }

    val idpAppId: String?
        get() = myProviderInfo.providerAppId

    /**
     * Read from configuration on first access and then cached for the life of the instance, so
     * later configuration changes are not seen.
     */
    protected val providerJsonObject: JSONObject by lazy {
        getProviderFromHiveConfig()
    }

    protected open fun getProviderFromHiveConfig():JSONObject  {
        return ConfigurationImpl.getProviderFromHiveConfig(providerKeyChecker(idpType.getValue()))
    }

    val idpType: ProviderType
        get() = myProviderInfo.providerType

    open val userId: String?
        get() = myProviderInfo.providerUserId

    open var isLogIn = false
        internal set
    open var userProfileImage: String? = null
        internal set
    open fun getProfile() {
        getProfile(null)
    }

    /**
     * Only checks the cached userProfileImage and never fetches anything: a null or blank value
     * produces an INVALID_SESSION / AuthV4ProfileResponseFail result. The result is always posted
     * to the main thread, so the listener runs asynchronously even though the result is known
     * right away. A null listener makes this a no-op.
     */
    open fun getProfile(listener: ProviderGetProfileListener?) {
        var result = ResultAPI()
        if (userProfileImage.isNullOrBlank()) {
            val errorMsg = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(errorMsg)
            result = ResultAPI(
                ResultAPI.INVALID_SESSION,
                Code.AuthV4ProfileResponseFail,
                errorMsg
            )
        }
        // A val copy is taken so the posted lambda captures a fixed result.
        val r: ResultAPI = result
        HANDLER.post(Runnable {
            listener?.onProviderGetProfileListener(r)
        })
    }

    open var userName: String? = null
        internal set

    abstract val isProvisionalKey: Boolean

    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?)
    }

    abstract fun login(listener: ProviderLoginListener)
    abstract fun logout(listener: ProviderLogoutListener)
    abstract fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)

    abstract fun getFriends(listener: ProviderFriendsListener)

    /**
     * Forwards the info with a default ResultAPI to AuthV4Impl.checkProviderListener. Nothing
     * happens if no listener is set.
     */
    protected fun notifyChangedProviderInfo(providerInfo: ProviderInfo) {
        AuthV4Impl.checkProviderListener?.onDeviceProviderInfo(ResultAPI(), providerInfo)
    }

    protected val isSetCheckProviderListener: Boolean
        get() = AuthV4Impl.checkProviderListener != null

    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onNewIntent(intent: Intent?) {}
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}
    open fun onSaveInstanceState(outState: Bundle?) {}
    open fun onStop() {}
    open fun onDestroy() {}

    companion object {
        /**
         * Filled by each instance's init. A second instance of the same type replaces the first.
         */
        private val providerMap = HashMap<ProviderType, AuthV4ProviderAdapter>()
        private var externalFacebookProvider: AuthV4ProviderAdapter? = null
        private var externalGoogleProvider: AuthV4ProviderAdapter? = null

        /**
         * Returns true only if Class.forName succeeds. Any Exception, such as the SDK class not
         * being present, returns false.
         */
        private fun findClassForName(className: String): Boolean {
            var result = false
            try {
                Class.forName(className)
                result = true
            } catch (e: Exception) {
            }
            return result
        }

        private fun toMainThread(
            result: ResultAPI,
            loginListener: ProviderLoginListener?,
            logoutListener: ProviderLogoutListener?
        ) {
            // If both listeners are given, only the login listener is called. If both are null,
            // the posted task does nothing.
            getMainThreadHandler().post(Runnable {
                if (loginListener == null) {
                    logoutListener?.onProviderLogoutListener(result)
                } else {
                    loginListener.onProviderLoginListener(result)
                }
            })
        }

        fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?) {
            toMainThread(result, loginListener, null)
        }

        fun toMainThread(result: ResultAPI, logoutListener: ProviderLogoutListener?) {
            toMainThread(result, null, logoutListener)
        }

        /**
         * Goes through every ProviderType, not just registered ones, so getInstance may create
         * provider objects along the way. Each logout result is discarded, and errors are caught
         * per provider so that one failure does not stop the rest. The final result is posted as
         * soon as the calls have been issued, without waiting for their callbacks.
         */
        fun allLogout(listener: ProviderLogoutListener) {
            LoggerImpl.i(AuthV4.TAG, "AuthV4ProviderAdapter.allLogout()")
            for (idpProfile in ProviderType.values()) {
                try {
                    getInstance(idpProfile)?.logout(object : ProviderLogoutListener {
                        override fun onProviderLogoutListener(result: ResultAPI) {}
                    })
                } catch (e: Throwable) {
                    LoggerImpl.w(AuthV4.TAG, "ProviderImpl all logout exception: " + e.message)
                }
            }
            toMainThread(ResultAPI(), listener)
        }

        fun getExtAuthV4Provider(providerType: ProviderType): AuthV4ProviderAdapter? {
            return when (providerType) {
                ProviderType.FACEBOOK -> externalFacebookProvider
                ProviderType.GOOGLE -> externalGoogleProvider
                else -> null
            }
        }

        /**
         * FACEBOOK and GOOGLE return only what setExtAuthV4Provider stored. QQ, VK, WECHAT and
         * LINE return their object only if the SDK class loads. Types not listed return null. The
         * first reference to a singleton object initializes it, which runs this class's init and
         * registers it in providerMap.
         */
        fun getInstance(providerType: ProviderType): AuthV4ProviderAdapter? {
            var instance: AuthV4ProviderAdapter? = null
            when (providerType) {
                ProviderType.HIVE -> instance = AuthV4ProviderHive
                ProviderType.FACEBOOK -> if (externalFacebookProvider != null) instance =
                    externalFacebookProvider
                ProviderType.GOOGLE -> if (externalGoogleProvider != null) instance =
                    externalGoogleProvider
                ProviderType.QQ -> if (findClassForName("com.tencent.tauth.d")) instance =
                    AuthV4ProviderQQ
                ProviderType.WEIBO -> instance = AuthV4ProviderWeibo
                ProviderType.VK -> if (findClassForName("com.vk.sdk.VKSdk")) instance =
                    AuthV4ProviderVK
                ProviderType.WECHAT -> if (findClassForName("com.tencent.mm.opensdk.openapi.IWXAPI")) instance =
                    AuthV4ProviderWeChat
                ProviderType.APPLE -> instance = AuthV4ProviderApple
                ProviderType.SIGNIN_APPLE -> instance = AuthV4ProviderSignInApple
                ProviderType.LINE -> if (findClassForName("com.linecorp.linesdk.api.LineApiClientBuilder")) instance =
                    AuthV4ProviderLine
                ProviderType.TWITTER -> instance = AuthV4ProviderTwitter
                ProviderType.WEVERSE -> instance = AuthV4ProviderWeverse
                else -> {}
            }
            return instance
        }

        fun getMainThreadHandler(): Handler {
            return HANDLER
        }

        /**
         * Example: if nothing of type VK is registered and VKSdk is absent, getInstance returns
         * null and the listener receives INVALID_PARAM / AuthV4InvalidProviderType on the main
         * thread. Otherwise the provider's own result is posted to the main thread again before
         * being passed on.
         */
        fun login(providerType: ProviderType, listener: ProviderLoginListener) {
            var instance = providerMap[providerType]
            if (instance == null)
                instance = getInstance(providerType)

            if (instance == null) {
                val errMsg = "[login] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, errMsg)
                toMainThread(
                    ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, errMsg),
                    listener
                )
                return
            }
            instance.login(object : ProviderLoginListener {
                override fun onProviderLoginListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        /**
         * Resolves the provider the same way login does, with the same invalid-type error and
         * main-thread delivery.
         */
        fun logout(providerType: ProviderType, listener: ProviderLogoutListener) {
            var instance = providerMap[providerType]
            if (instance == null)
                instance = getInstance(providerType)

            if (instance == null) {
                val errMsg = "[logout] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, errMsg)
                toMainThread(
                    ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, errMsg),
                    listener
                )
                return
            }

            instance.logout(object : ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        /**
         * Only instances already in providerMap receive these callbacks. A singleton that has not
         * been referenced yet misses any events that happened before its creation.
         */
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            for (instance in providerMap.values) {
                instance.onCreate(savedInstanceState)
            }
        }

        fun onActivityDestroyed() {
            for (instance in providerMap.values) {
                instance.onDestroy()
            }
        }

        fun onActivityNewIntent(intent: Intent?) {
            for (instance in providerMap.values) {
                instance.onNewIntent(intent)
            }
        }

        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            for (instance in providerMap.values) {
                instance.onResult(requestCode, responseCode, intent)
            }
        }

        fun onActivityResumed(activity: Activity) {
            for (instance in providerMap.values) {
                instance.onResume()
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            for (instance in providerMap.values) {
                instance.onSaveInstanceState(outState)
            }
        }

        fun onActivityStarted() {
            for (instance in providerMap.values) {
                instance.onStart()
            }
        }

        fun onActivityStopped() {
            for (instance in providerMap.values) {
                instance.onStop()
            }
        }

        /**
         * Only FACEBOOK and GOOGLE slots exist; other types are ignored. Passing null clears only
         * the slot. A provider that was already constructed stays in providerMap, and login and
         * logout find it there first.
         */
        fun setExtAuthV4Provider(
            providerType: ProviderType,
            provider: AuthV4ProviderAdapter?
        ) {
            when (providerType) {
                ProviderType.FACEBOOK -> externalFacebookProvider = provider
                ProviderType.GOOGLE -> externalGoogleProvider = provider
                else -> {}
            }
        }

        /**
         * Bound to the main looper, so every task posted through it runs on the UI thread.
         */
        private val HANDLER = Handler(Looper.getMainLooper())
    }

    init {
        // Runs in the base constructor, so every provider is registered under its type as soon as
        // it is created, before subclass initializers run.
        providerMap[myProviderInfo.providerType] = this
    }
}
