/*
 * Gives every social provider default behaviour, plus a shared registry. A subclass overrides only
 * the calls its service backs. Each other call builds a NOT_SUPPORTED result through
 * notSupportedResult and hands it to the caller's listener at once, on the calling thread; calls
 * that return Int then return -16. The companion picks the provider for a type, preferring one
 * supplied through setExternalSocialV4Provider over the built-in choices, and passes each Activity
 * event to every adapter in providerMap. Only adapters present in providerMap receive Activity
 * events.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import org.json.JSONObject

/**
 * Base of the social providers (Hive, Facebook, Google, QQ and the China market ones). Each
 * provider object enters itself in providerMap when it is first touched. A call that a provider
 * does not support reports NOT_SUPPORTED to its listener (or a "not supported" scheme reply) and
 * returns -16, the value SocialHive returns for an unsupported request.
 */
abstract class SocialV4ProviderAdapter(val providerType: SocialV4.ProviderType) {

    /**
     * The name written as "service" in the replies to the social web pages.
     */
    abstract val serviceName: String

    open val playerName: String?
        get() = null

    abstract fun isConnected(): Boolean

    abstract fun disconnect()

    /**
     * Defaults to isConnected, so a provider that overrides only isConnected gets the same answer
     * from both.
     */
    open fun isLogin(): Boolean = isConnected()

    open fun isRunningInCloud(): Boolean = false

    open fun isGooglePlayServicesAvailable(): Boolean = false

    open fun isGamesV2(): Boolean = false

    /**
     * Calls with no return value report only through the listener; the -16 from notSupported is
     * dropped here.
     */
    open fun requestPlayerId(listener: SocialV4RequestListener) {
        notSupported("requestPlayerId", listener)
    }

    open fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {
        notSupported("queryWithParams", listener)
    }

    open fun sendBusinessModel(listener: SocialV4RequestListener) {
        notSupported("sendBusinessModel", listener)
    }

    /**
     * The listener has already been called when -16 comes back, so a caller sees the not-supported
     * result in the callback before it reads the return value.
     */
    open fun requestConnect(listener: SocialV4RequestListener): Int = notSupported("requestConnect", listener)

    open fun requestSocialConnect(listener: SocialV4RequestListener): Int = notSupported("requestSocialConnect", listener)

    open fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int =
        notSupported("requestUserTokenWithResponseCallback", listener)

    open fun isAuthorized(listener: SocialV4RequestListener): Int = notSupported("isAuthorized", listener)

    open fun logout(listener: SocialV4RequestListener): Int = notSupported("logout", listener)

    open fun requestInvitationList(listener: SocialV4RequestListener) {
        notSupported("requestInvitationList", listener)
    }

    open fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int =
        notSupported("requestReceivedInvite", listener)

    open fun setFacebookPermissions(jsonObject: JSONObject?, listener: SocialV4RequestListener): Int =
        notSupported("setFacebookPermissions", listener)

    open fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int =
        notSupported("requestUserProfileImage", listener)

    /**
     * Profile listeners get the not-supported result with a null list, never an empty one.
     */
    open fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {
        listener.onProfile(notSupportedResult("getMyFacebookProfile"), null)
    }

    open fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {
        listener.onProfile(notSupportedResult("getFacebookFriends"), null)
    }

    open fun sendMessageFacebook(messageContents: SocialV4FacebookMessage, listener: SendMessageFacebookListener) {
        listener.onSendMessageFacebook(notSupportedResult("sendMessageFacebook"))
    }

    open fun showInvitationDialog(inviteContents: SocialV4FacebookMessage, listener: ShowInvitationDialogListener) {
        listener.onShowInvitationDialog(notSupportedResult("showInvitationDialog"), null)
    }

    open fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {
        listener.onPostFacebook(notSupportedResult("postFacebookWithContentURL"))
    }

    open fun sharePhoto(listener: SharePhotoListener) {
        listener.onShare(notSupportedResult("sharePhoto"))
    }

    /**
     * Unlike the Facebook profile getters, the Google ones also return -16 after calling the
     * listener.
     */
    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        listener.onProfile(notSupportedResult("getMyGoogleProfile"), null)
        return -16
    }

    open fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        listener.onProfile(notSupportedResult("getGoogleFriends"), null)
        return -16
    }

    open fun showCommunity(viewType: SocialV4.ViewType, listener: ShowCommunityListener) {
        listener.onShowCommunity(notSupportedResult("showCommunity"))
    }

    /**
     * Scheme handlers reply with a JSON object instead of a ResultAPI. For
     * handleSocialLogoutScheme the reply holds service = serviceName, type = "social/logout" and
     * error_code = HUB_E_SOCIAL_NOTSUP.
     */
    open fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
        listener.onResult(notSupportedScheme("social/is_authorized"))
    }

    open fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        listener.onResult(notSupportedScheme("social/logout"))
    }

    open fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        listener.onResult(notSupportedScheme("social/request_user_token"))
    }

    open fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        listener.onResult(notSupportedScheme("social/request_friends"))
    }

    open fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        listener.onResult(notSupportedScheme("social/request_user_profile"))
    }

    open fun handleSocialRequestAppExitScheme(listener: SocialSchemeListener) {
        listener.onResult(notSupportedScheme("social/appexit"))
    }

    /**
     * The default reply does not read optionJsonData.
     */
    open fun handleSocialRequestCheckRealName(optionJsonData: JSONObject, listener: SocialSchemeListener) {
        listener.onResult(notSupportedScheme("social/check_real_name"))
    }

    // Activity events, passed on by the companion's onActivity* functions.
    open fun onCreate(savedInstanceState: Bundle?) {}
    /**
     * The defaults do nothing, so a provider overrides only the events its SDK needs.
     */
    open fun onStart() {}
    open fun onResume() {}
    open fun onNewIntent(intent: Intent?) {}
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}
    open fun onSaveInstanceState(outState: Bundle?) {}
    open fun onStop() {}
    open fun onDestroy() {}

    /**
     * The message is built from the api name and this provider's serviceName, for example "logout
     * is not supported by " followed by serviceName. It is logged at debug level before it is
     * returned. The result pairs NOT_SUPPORTED with SocialInvalidParam as the detail code.
     */
    private fun notSupportedResult(api: String): ResultAPI {
        val message = "$api is not supported by $serviceName"
        LoggerImpl.d(SocialV4.TAG, "[SocialV4ProviderAdapter] $message")
        return ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialInvalidParam, message)
    }

    /**
     * The listener gets "" as responseData, which SocialV4RequestListener documents as meaning no
     * reply. It is called before the method returns -16.
     */
    private fun notSupported(api: String, listener: SocialV4RequestListener): Int {
        listener.onComplete(notSupportedResult(api), "")
        return -16
    }

    /**
     * Each call builds a new object, so a listener may keep or change it without touching other
     * replies.
     */
    private fun notSupportedScheme(type: String): JSONObject = JSONObject().apply {
        put("service", serviceName)
        put("type", type)
        put("error_code", HUB_E_SOCIAL_NOTSUP)
    }

    interface SocialSchemeListener {
        fun onResult(jsonObject: JSONObject)
    }

    interface SocialV4RequestListener {
        /**
         * @param responseData the reply as JSON text, "" when there is none.
         */
        fun onComplete(resultAPI: ResultAPI, responseData: String)
    }

    interface SocialV4FacebookProfileListener {
        fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?)
    }

    interface SocialV4GoogleProfileListener {
        fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?)
    }

    interface SendMessageFacebookListener {
        fun onSendMessageFacebook(result: ResultAPI)
    }

    interface ShowInvitationDialogListener {
        fun onShowInvitationDialog(result: ResultAPI, invitedUserList: MutableList<String>?)
    }

    interface PostFacebookListener {
        fun onPostFacebook(result: ResultAPI)
    }

    interface SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    interface ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }

    /**
     * Plain data holders; any field may stay null.
     */
    class SocialV4FacebookProfile {
        var uid: String? = null
        var email: String? = null
        var username: String? = null
        var profileImageUrl: String? = null
    }

    /**
     * A game request or invitation; with recipients left null the user picks them in the dialog.
     */
    class SocialV4FacebookMessage {
        var recipients: Array<String>? = null
        var data: String? = null
        var dialogTitle: String? = null
        var message: String? = null
    }

    class SocialV4GoogleProfile {
        var userId: String? = null
        var email: String? = null
        var displayName: String? = null
        var profileImageUrl: String? = null
    }

    companion object {
        /**
         * These two are read from SocialDialog when the companion is initialized, so scheme
         * replies here use the same codes as SocialDialog's.
         */
        val HUB_E_SUCCESS = SocialDialog.HUB_E_SUCCESS
        val HUB_E_INVALID = -9
        val HUB_E_SOCIAL_NOTSUP = SocialDialog.HUB_E_SOCIAL_NOTSUP

        /**
         * Every provider object that has been touched, by type.
         */
        val providerMap: MutableMap<SocialV4.ProviderType, SocialV4ProviderAdapter> = HashMap()

        /**
         * Holds only the adapters given through setExternalSocialV4Provider. getInstance consults
         * it before the built-in choices.
         */
        private val externalProviders = HashMap<SocialV4.ProviderType, SocialV4ProviderAdapter>()

        /**
         * The order of this list decides addedChinaProvider. If both HUAWEI and VIVO are supplied,
         * the HUAWEI adapter is returned.
         */
        private val chinaProviderTypes = listOf(
            SocialV4.ProviderType.HUAWEI,
            SocialV4.ProviderType.OPPO,
            SocialV4.ProviderType.VIVO,
            SocialV4.ProviderType.XIAOMI
        )

        /**
         * The China market provider that was supplied through setExternalSocialV4Provider, if
         * any (the first of HUAWEI, OPPO, VIVO, XIAOMI).
         */
        val addedChinaProvider: SocialV4ProviderAdapter?
            get() = chinaProviderTypes.firstNotNullOfOrNull { externalProviders[it] }

        /**
         * Class.forName loads and initializes the class. Catching Throwable turns both a missing
         * class (ClassNotFoundException) and a failed load (a LinkageError) into false instead of
         * a crash. The lookup is repeated on every getInstance call for FACEBOOK or QQ.
         */
        private fun findClassForName(className: String): Boolean = try {
            Class.forName(className)
            true
        } catch (e: Throwable) {
            false
        }

        /**
         * An externally supplied provider wins. Otherwise HIVE is always there, FACEBOOK and QQ
         * only when their SDK classes load, and every other type is null.
         */
        fun getInstance(providerType: SocialV4.ProviderType): SocialV4ProviderAdapter? {
            // An external adapter takes precedence even for HIVE, FACEBOOK and QQ.
            externalProviders[providerType]?.let { return it }
            return when (providerType) {
                SocialV4.ProviderType.HIVE -> SocialV4ProviderHive
                // getInstance does not add the returned adapter to providerMap.
                SocialV4.ProviderType.FACEBOOK -> if (findClassForName("com.facebook.k0")) SocialV4ProviderFacebook else null
                SocialV4.ProviderType.QQ -> if (findClassForName("com.tencent.tauth.Tencent")) SocialV4ProviderQQ else null
                else -> null
            }
        }

        /**
         * Supplies the provider of a type whose SDK lives outside this module (Google, the China
         * markets). null removes it again.
         */
        fun setExternalSocialV4Provider(providerType: SocialV4.ProviderType, provider: SocialV4ProviderAdapter?) {
            // This also drops whatever adapter providerMap holds for the type, so that type gets
            // no more Activity events until an entry is added again. getInstance then falls back
            // to its built-in choice.
            if (provider == null) {
                externalProviders.remove(providerType)
                providerMap.remove(providerType)
            } else {
                // Writing both maps makes the adapter the one getInstance returns and one that
                // receives Activity events. A second call for the same type replaces the first
                // adapter in both maps.
                externalProviders[providerType] = provider
                providerMap[providerType] = provider
            }
        }

        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // toList() copies the values before the loop. A provider that adds or removes map
            // entries inside its callback therefore does not disturb the HashMap iteration. The
            // activity argument is not passed on; providers get only savedInstanceState.
            providerMap.values.toList().forEach { it.onCreate(savedInstanceState) }
        }

        fun onActivityStarted() {
            providerMap.values.toList().forEach { it.onStart() }
        }

        /**
         * The activity argument is not passed on here either.
         */
        fun onActivityResumed(activity: Activity) {
            providerMap.values.toList().forEach { it.onResume() }
        }

        fun onActivityNewIntent(intent: Intent?) {
            providerMap.values.toList().forEach { it.onNewIntent(intent) }
        }

        /**
         * Every adapter receives every result, so each one must check requestCode itself to tell
         * whether the result belongs to it.
         */
        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            providerMap.values.toList().forEach { it.onResult(requestCode, responseCode, intent) }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            providerMap.values.toList().forEach { it.onSaveInstanceState(outState) }
        }

        fun onActivityStopped() {
            providerMap.values.toList().forEach { it.onStop() }
        }

        fun onActivityDestroyed() {
            providerMap.values.toList().forEach { it.onDestroy() }
        }
    }
}
