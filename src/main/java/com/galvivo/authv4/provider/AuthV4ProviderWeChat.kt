/*
 * Implements WeChat sign-in for the AuthV4 provider layer. login sends a SendAuth request to the
 * WeChat app, and the app's reply comes back through onActivityCreated or onActivityNewIntent into
 * an IWXAPIEventHandler. The code in that reply is then exchanged over HTTP for an access token,
 * which is kept in one shared WeChatAccessToken. getProfile later verifies that token, refreshes
 * it if needed and uses it to fetch a UserInfo record. Each network step runs on its own
 * short-lived HandlerThread, which quits after reporting to a listener. One pending login listener
 * and one pending logout listener act as in-progress guards and must be cleared once a result is
 * delivered.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so the token, the profile record and the pending listeners below are shared by
 * every caller in the process.
 */
object AuthV4ProviderWeChat : AuthV4ProviderAdapter(AuthV4.ProviderType.WECHAT) {

    private const val KEY_id = "@id"

    private const val KEY_secret = "@secret"

    // WeChat Url
    private const val URL_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token"
    private const val URL_REFRESH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/refresh_token"
    private const val URL_VERIFY_TOKEN = "https://api.weixin.qq.com/sns/auth"
    private const val URL_USER_INFO = "https://api.weixin.qq.com/sns/userinfo"

    private val WECHAT_ID by lazy {
        providerJsonObject.optString(KEY_id, "").also {
            myProviderInfo.providerAppId = it
        }
    }

    private val WECHAT_SECRET by lazy {
        com.prilerex.hivecore.Configuration.wechatSecret?.takeUnless { it.isBlank() }
                ?: providerJsonObject.optString(KEY_secret, "")
    }

    /**
     * Created and registered with WECHAT_ID on first use. Every caller in this object reaches it
     * only after checking isWeChatInitialized, so it is not created when that check failed.
     */
    private val iwxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(Configuration.context, WECHAT_ID, false).apply {
            registerApp(WECHAT_ID)
        }
    }

    /**
     * Computed once while the object is initialized, so later changes to the keys are not picked
     * up. It must stay below the WECHAT_ID and WECHAT_SECRET delegates, because isProvisionalKey
     * reads them and property initializers run in declaration order. Catching Throwable rather
     * than Exception is what turns a class-loading Error into false.
     */
    private val isWeChatInitialized = try {
        if (!isProvisionalKey)
            throw Exception("WeChat ID is empty.")

        // fails when the WeChat SDK is not bundled
        IWXAPI::class.java

        true
    } catch (e: Throwable) {
        LoggerImpl.w("WeChatImpl", e.toString())
        false
    }

    /**
     * Holds the OAuth token fields returned by WeChat. updateMembers fills them from a JSON reply
     * and clears them all if any required field is missing, so callers see either a full token or
     * an empty one.
     */
    internal class WeChatAccessToken : DataModel() {

        var mAccessToken: String? = null

        var mExpiresIn: Int = 0

        var mRefreshToken: String? = null

        var mOpenId: String? = null

        var mScope: String? = null

        var mUnionId: String? = null

        var mValidity: Boolean = false

        /**
         * Exchanges an authorization code for a token on a fresh HandlerThread. The listener's
         * onGetAccessToken is called on that thread, and the thread's looper quits right after.
         */
        fun getAccessToken(code: String, listener: AccessTokenListener) {
            HandlerThread("WeChatGetAccessToken").apply {
                start()
            }.also {
                val handler = Handler(it.looper)
                handler.post {
                    val request = Request(
                            URL_ACCESS_TOKEN,
                            Request.MethodType.GET,
                            mutableMapOf(),
                            Request.ContentType.URL_ENCODING
                    ).apply {
                        addUrlParam("appid", WECHAT_ID)
                        addUrlParam("secret", WECHAT_SECRET)
                        addUrlParam("code", code)
                        addUrlParam("grant_type", "authorization_code")
                    }

                    // Network.sync blocks, which is why the request runs on the worker thread
                    // rather than on the caller's thread.
                    val response = Network.sync(request)
                    // Every failure collapses to null and then, through the elvis below, to the
                    // same FailLogin result. This covers an unsuccessful response, a null body,
                    // malformed JSON and a missing field.
                    val api = if (response.isSuccess() && response.content != null) {
                        try {
                            val jsonObject = JSONObject(String(response.content!!))
                            if (updateMembers(jsonObject)) ResultAPI() else null
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    } ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "")

                    listener.onGetAccessToken(api)
                    // Quitting stops the looper once the single posted task finishes, so each call
                    // leaves no thread running.
                    it.quit()
                }
            }
        }

        /**
         * Runs on the caller's thread and is only invoked from refreshAccessTokenIfRequired's
         * worker. A null refresh token is sent as an empty string, and on success updateMembers
         * replaces every field with the new reply.
         */
        private fun refreshAccessToken(listener: AccessTokenListener) {
            val request = Request(
                    URL_REFRESH_TOKEN,
                    Request.MethodType.GET,
                    mutableMapOf(),
                    Request.ContentType.URL_ENCODING
            ).apply {
                addUrlParam("appid", WECHAT_ID)
                addUrlParam("grant_type", "refresh_token")
                addUrlParam("refresh_token", mRefreshToken ?: "")
            }

            val response = Network.sync(request)
            val api = if (response.isSuccess() && response.content != null) {
                try {
                    val jsonObject = JSONObject(String(response.content!!))
                    if (updateMembers(jsonObject)) ResultAPI() else null
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            } ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")

            listener.onRefreshAccessToken(api)
        }

        /**
         * Returns true only when WeChat answers with errcode 0 and errmsg "ok". A reply lacking
         * either key throws inside getInt or getString and is reported as false, as is any network
         * failure.
         */
        private fun verifyAccessToken(): Boolean {
            val request = Request(
                    URL_VERIFY_TOKEN,
                    Request.MethodType.GET,
                    mutableMapOf(),
                    Request.ContentType.URL_ENCODING
            ).apply {
                addUrlParam("access_token", mAccessToken ?: "")
                addUrlParam("openid", mOpenId ?: "")
            }

            val response = Network.sync(request)
            var succeed = false
            if (response.isSuccess() && response.content != null) {
                try {
                    val jsonObject = JSONObject(String(response.content!!))
                    val errCode = jsonObject.getInt("errcode")
                    val errMsg = jsonObject.getString("errmsg")
                    if (errCode == 0 && errMsg == "ok") {
                        succeed = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return succeed
        }

        /**
         * Checks the stored token first and refreshes it only when verification fails. Either way
         * onRefreshAccessToken is called on the worker thread, with Success when no refresh was
         * needed.
         */
        fun refreshAccessTokenIfRequired(listener: AccessTokenListener) {
            HandlerThread("WeChatRefreshAccessTokenIfRequired").apply {
                start()
            }.also {
                val handler = Handler(it.looper)
                handler.post {
                    if (!verifyAccessToken()) {
                        refreshAccessToken(listener)
                    } else {
                        listener.onRefreshAccessToken(ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"))
                    }
                    it.quit()
                }
            }
        }

        /**
         * Also used by logout to forget the session.
         */
        fun resetAllMembers() {
            mAccessToken = null
            mExpiresIn = 0
            mRefreshToken = null
            mOpenId = null
            mScope = null
            mUnionId = null
            mValidity = false
        }

        /**
         * Clears first, so a reply missing a later field cannot leave a mix of old and new values.
         * Every field except unionid is required; unionid uses optString, so an absent key yields
         * an empty string instead of failing.
         */
        fun updateMembers(jsonObject: JSONObject): Boolean {
            resetAllMembers()
            return try {
                mAccessToken = jsonObject.getString("access_token")
                mExpiresIn = jsonObject.getInt("expires_in")
                mRefreshToken = jsonObject.getString("refresh_token")
                mOpenId = jsonObject.getString("openid")
                mScope = jsonObject.getString("scope")
                mUnionId = jsonObject.optString("unionid")
                true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
                false
            }
        }
    }

    internal interface AccessTokenListener {
        fun onGetAccessToken(resultApi: ResultAPI)
        fun onRefreshAccessToken(resultApi: ResultAPI)
    }

    /**
     * Profile fields from WeChat's userinfo endpoint. getProfile reads mHeadimgurl and mNickname
     * from this record.
     */
    internal class UserInfo : DataModel() {

        var mOpenID: String? = null

        internal var mNickname: String? = null

        internal var mSex: Int = 0

        internal var mProvince: String? = null

        internal var mCity: String? = null

        internal var mCountry: String? = null

        internal var mHeadimgurl: String? = null

        internal var mPrivileges: JSONArray? = null

        var mUnionID: String? = null

        private fun resetAllMembers() {
            mOpenID = null
            mNickname = null
            mSex = 0
            mProvince = null
            mCity = null
            mCountry = null
            mHeadimgurl = null
            mPrivileges = null
            mUnionID = null
        }

        /**
         * Every field, unionid included, is required here. A single missing key resets the whole
         * record and returns false.
         */
        fun updateUserInfo(jsonObject: JSONObject): Boolean {
            return try {
                resetAllMembers()
                mOpenID = jsonObject.getString("openid")
                mNickname = jsonObject.getString("nickname")
                mSex = jsonObject.getInt("sex")
                mProvince = jsonObject.getString("province")
                mCity = jsonObject.getString("city")
                mCountry = jsonObject.getString("country")
                mHeadimgurl = jsonObject.getString("headimgurl")
                mPrivileges = jsonObject.getJSONArray("privilege")
                mUnionID = jsonObject.getString("unionid")
                true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
                false
            }
        }

        /**
         * Runs two chained steps on two HandlerThreads: it first verifies or refreshes the token,
         * then, only on success, requests the profile with that token and openid.
         * listener.onGetUserInfo is called on whichever worker thread ends the chain.
         */
        fun getUserInfo(accessToken: WeChatAccessToken, listener: UserInfoListener) {

            accessToken.refreshAccessTokenIfRequired(object : AccessTokenListener {

                // refreshAccessTokenIfRequired only ever calls onRefreshAccessToken, so this
                // callback is not reached.
                override fun onGetAccessToken(resultApi: ResultAPI) {
                    // nothing to do
                }

                override fun onRefreshAccessToken(resultApi: ResultAPI) {

                    if (resultApi.isSuccess) {
                        HandlerThread("WeChatGetUserInfo").apply {
                            start()
                        }.also {
                            val handler = Handler(it.looper)
                            handler.post {
                                val request = Request(
                                        URL_USER_INFO,
                                        Request.MethodType.GET,
                                        mutableMapOf(),
                                        Request.ContentType.URL_ENCODING
                                ).apply {
                                    addUrlParam("access_token", accessToken.mAccessToken ?: "")
                                    addUrlParam("openid", accessToken.mOpenId ?: "")
                                }

                                val response = Network.sync(request)
                                val api = if (response.isSuccess() && response.content != null) {
                                    try {
                                        val jsonObject = JSONObject(String(response.content!!))
                                        if (updateUserInfo(jsonObject)) ResultAPI() else null
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        null
                                    }
                                } else {
                                    null
                                } ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")

                                listener.onGetUserInfo(api)
                                it.quit()
                            }
                        }
                    } else {
                        // A failed verify-and-refresh skips the profile request and reports the
                        // same FailUserInfo code as a failed fetch.
                        listener.onGetUserInfo(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
                    }
                }
            })
        }
    }

    internal interface UserInfoListener {
        fun onGetUserInfo(resultApi: ResultAPI)
    }

    /**
     * Shared by login, getProfile and logout. Logout empties its fields but keeps the instance.
     */
    private val mWeChatAccessToken by lazy { WeChatAccessToken() }

    private val myInfo by lazy { UserInfo() }

    /**
     * Non-null while a login is waiting for its result, and cleared once that result is delivered.
     */
    private var providerLoginListener: ProviderLoginListener? = null

    private var providerLogoutListener: ProviderLogoutListener? = null

    private fun setProviderLogoutListener(listener: ProviderLogoutListener?): Boolean {
        if (listener != null && providerLogoutListener != null) {
            return false
        }

        providerLogoutListener = listener

        return true
    }

    /**
     * Returns false only when a non-null listener is offered while another is pending; passing
     * null always clears and succeeds. For example, a second login before the first finishes gets
     * false and is answered with IN_PROGRESS.
     */
    private fun setProviderLoginListener(listener: ProviderLoginListener?): Boolean {
        if (listener != null && providerLoginListener != null) {
            return false
        }

        providerLoginListener = listener

        return true
    }

    /**
     * Entry point for WeChat's reply when it arrives as the intent that launched an activity.
     * handleIntent routes a recognized intent to mIWXAPILoginHandler.onResp.
     */
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityCreated")

        if (!isWeChatInitialized) return
        val handled = iwxApi.handleIntent(activity.intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : $handled")
    }

    /**
     * Same routing as onActivityCreated, for a reply delivered to an activity that is already
     * running.
     */
    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityNewIntent")

        if (!isWeChatInitialized) return
        val handled = iwxApi.handleIntent(intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : $handled")
    }

    private val mIWXAPILoginHandler by lazy {
        object : IWXAPIEventHandler {
            override fun onReq(baseReq: BaseReq) {}

            /**
             * Each branch that delivers a result falls through to clear the pending login listener
             * at the end. The "?: return" parts fire only when no listener is pending, because
             * apply returns the non-null listener otherwise.
             */
            override fun onResp(baseResp: BaseResp) {
                if (baseResp is SendAuth.Resp) {
                    val response = baseResp as SendAuth.Resp
                    val code = response.code
                    val state = response.state

                    when (baseResp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            // The state must equal the "login" value that login() put on the
                            // request, so a reply carrying any other state is reported as a state
                            // error.
                            if ("login" != state) {
                                val api = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Response's state error")
                                providerLoginListener?.apply {
                                    toMainThread(api, this)
                                } ?: return
                            } else {
                                // Returns early without clearing the listener, because login is
                                // not finished yet. getAccessTokenListener delivers the result and
                                // clears the listener after the code exchange.
                                mWeChatAccessToken.getAccessToken(code, getAccessTokenListener)
                                return
                            }
                        }
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            val api = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "User Canceled")
                            providerLoginListener?.apply {
                                toMainThread(api, this)
                            } ?: return
                        }
                        else -> {
                            val api = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Error Code (${baseResp.errCode})")
                            providerLoginListener?.apply {
                                toMainThread(api, this)
                            } ?: return
                        }
                    }

                } else {
                    // Any reply that is not a SendAuth response is reported as an unsupported
                    // request.
                    providerLoginListener?.apply {
                        val api = ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth.")
                        toMainThread(api, this)
                    } ?: return
                }

                setProviderLoginListener(null)
            }

        }
    }

    /**
     * Receives the result of the code exchange on the token worker thread. If no login is pending,
     * nothing is reported, although the token fields have already been updated.
     */
    internal val getAccessTokenListener by lazy {
        object : AccessTokenListener {

            override fun onGetAccessToken(resultApi: ResultAPI) {
                providerLoginListener?.apply {
                    if (resultApi.isSuccess) {
                        // The openid becomes the provider user id; a missing openid is stored as
                        // an empty string.
                        myProviderInfo.providerUserId = mWeChatAccessToken.mOpenId ?: ""
                        myProviderInfo.providerAppId = WECHAT_ID

                        isLogIn = true
                        toMainThread(ResultAPI(), this)
                    } else {
                        toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), providerLoginListener)
                    }
                    setProviderLoginListener(null)
                }
            }

            override fun onRefreshAccessToken(resultApi: ResultAPI) {
                // nothing to do
            }
        }
    }

    /**
     * Reads "" before login or after logout, since both leave the token null. A value set here is
     * stored but not read back.
     */
    override var userToken: String? = null
        get() = mWeChatAccessToken.mAccessToken ?: ""

    /**
     * True only when both the id and the secret are non-blank. getProfile, login and
     * isWeChatInitialized all refuse to proceed without it.
     */
    override val isProvisionalKey: Boolean get() = WECHAT_ID.isNotBlank() && WECHAT_SECRET.isNotBlank()

    override fun getProfile() = getProfile(null)

    /**
     * Checks run in order: missing keys first, then SDK availability, and each early failure is
     * posted to the main-thread handler. After a successful fetch it copies the avatar URL and
     * nickname into the adapter fields, turning nulls into empty strings, and hands off to the
     * adapter's getProfile with the same listener.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        if (!isProvisionalKey) {
            getMainThreadHandler().post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            }
            return
        }

        if (!isWeChatInitialized) {
            getMainThreadHandler().post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"))
            }
            return
        }

        myInfo.getUserInfo(mWeChatAccessToken, object : UserInfoListener {

            override fun onGetUserInfo(resultApi: ResultAPI) {
                if (resultApi.isFailure) {
                    // This failure is reported on the worker thread that ended the user info
                    // chain, not posted to the main thread.
                    listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""))
                    return
                }

                userProfileImage = myInfo.mHeadimgurl ?: ""
                userName = myInfo.mNickname ?: ""

                super@AuthV4ProviderWeChat.getProfile(listener)
            }
        })
    }

    /**
     * The listener always receives NOT_SUPPORTED with a null list.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] WeChat is not supported provider.")
        getMainThreadHandler().post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] WeChat is not supported provider."), null)
        }
    }

    /**
     * Order matters: the in-progress guard runs first so a rejected call never replaces the
     * pending listener, and every later failure path clears the listener it set. On success
     * nothing is reported here, because the result comes back later through onResp.
     */
    override fun login(listener: ProviderLoginListener) {
        if (!setProviderLoginListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        if (!isProvisionalKey) {
            val api = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            toMainThread(api, listener)
            setProviderLoginListener(null)
            return
        }

        if (!isWeChatInitialized) {
            toMainThread(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"), listener)
            setProviderLoginListener(null)
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // onResp checks this value to match the reply to this request.
        req.state = "login"

        val sent = iwxApi.sendReq(req)

        // A false result from sendReq is explained by checking whether the app is installed, then
        // whether its API level is high enough, and otherwise reporting an unknown reason.
        if (!sent) {
            if (!iwxApi.isWXAppInstalled) {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "WX App is not installed"), listener)
            } else if (iwxApi.wxAppSupportAPI < 570425345) {
                // minimum WX App API level required for this request
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Request is not supported by this version of WX App"), listener)
            } else {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatResponseError, "not supported (Unknown reason)"), listener)
            }
            setProviderLoginListener(null)
        }

        // The toast shows the sendReq outcome on the most recent activity and appears for failed
        // sends as well.
        if (Configuration.useLog) {
            Toast.makeText(HiveActivity.recentActivity, "sendReq(req) result = $sent", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only clears local state (the stored ids, the token and the login flag); no request is sent
     * to WeChat. The guard at the start and the clearing at the end mirror login's handling of the
     * pending listener.
     */
    override fun logout(listener: ProviderLogoutListener) {
        if (!setProviderLogoutListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        LoggerImpl.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.")

        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        mWeChatAccessToken.resetAllMembers()
        isLogIn = false
        toMainThread(ResultAPI(), providerLogoutListener)
        setProviderLogoutListener(null)
    }

    /**
     * The bRemoveProviderAlso flag does not change behavior, so both overloads perform the same
     * local reset.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

}
