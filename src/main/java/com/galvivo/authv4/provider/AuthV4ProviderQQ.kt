/*
 * Connects QQ sign-in to the AuthV4 provider flow: it resolves a QQ app id once, lazily builds the
 * `d` client from it, and routes login, logout and profile requests through that client. Each of
 * these entry points first checks that an app id exists, then that the client is built, and
 * reports a missing-key or not-initialized result to the caller before touching the client. Login
 * stores the caller in the shared `listener` field, and the single lazily built `loginListener`
 * reports to whatever that field holds when it fires. The login callbacks and logout share and
 * update `isLogIn`, `userToken` and `myProviderInfo`.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.tencent.tauth.c
import com.tencent.tauth.d
import com.tencent.tauth.e
import org.json.JSONException
import org.json.JSONObject
import r.f.a.a

object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {

    /**
     * Assigned only by `initialize`, and only when `d.a` returns non-null. Callers reach it only
     * after `isQQSdkInitialized` is true, so it is never read while unassigned.
     */
    private lateinit var mTencent: d


    private const val KEY_id = "@id"
    internal val QQ_ID by lazy {
        ((getSdkv1QQAppId() ?: "").takeIf { it.isNotBlank() }
                ?: providerJsonObject.optString(KEY_id, "")).also {
            myProviderInfo.providerAppId = it
        }
    }

    /**
     * Can return null, which `QQ_ID` turns into "".
     */
    internal fun getSdkv1QQAppId(): String? = Resource.getString("qq_appid")

    override val isProvisionalKey: Boolean get() {
        // `QQ_ID` is a non-null String, so this is true exactly when it is not blank.
        return QQ_ID.takeIf { !it.isNullOrBlank() }?.let { true } ?: false
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // QQ SDK request codes are forwarded to the login listener
        when (requestCode) {
            // These two codes are also handed to `d.a` with `loginListener`; every code, including
            // these, still reaches the base `onResult`.
            11101, 10102 -> d.a(
                requestCode,
                responseCode,
                intent,
                loginListener
            )
        }
        super.onResult(requestCode, responseCode, intent)
    }

    /**
     * Returns false in three cases: the app id is blank, the client factory returns null, or any
     * exception is thrown. Otherwise it returns true with `mTencent` assigned.
     */
    private fun initialize(): Boolean {
        QQ_ID.takeIf { it.isNotBlank() } ?: run {
            LoggerImpl.e("[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml")
            return false
        }
        return try {
            // `Class.forName` throws `ClassNotFoundException` when the QQ class is absent at
            // runtime, and the catch below turns that into false.
            Class.forName("com.tencent.tauth.d")
            // If `d.a` yields null, the non-local return in `also` leaves `initialize` before the
            // assignment. `mTencent` then stays unassigned, so the next `isQQSdkInitialized` read
            // tries again.
            mTencent = d.a(
                QQ_ID,
                HiveCoreInitProvider.initContext
            ).also { it ?: return false }
            true
        } catch (e: Exception) {
            if (Configuration.useLog) e.printStackTrace()
            false
        }
    }

    private val isQQSdkInitialized: Boolean
        get() = (::mTencent.isInitialized).takeIf { !it }?.run {
            initialize()
        } ?: true

    override fun login(listener: ProviderLoginListener) {
        login(HiveActivity.recentActivity, listener)
    }

    /**
     * `activity` may be null when no recent activity exists; it is passed through unchanged.
     */
    fun login(activity: Activity? = HiveActivity.recentActivity, listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] Login")
        if (!isProvisionalKey) {
            listener.onProviderLoginListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }
        if (!isQQSdkInitialized) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }
        // Stored before the already-logged-in check, so even a short-circuited call replaces the
        // listener that later `loginListener` callbacks report to.
        AuthV4ProviderQQ.listener = listener
        // Logout sets `userToken` to "" rather than null, but it also clears `isLogIn`, so a
        // logged-out provider never takes this branch.
        if (isLogIn && userToken != null) {
            // 로그인 완료한 경우.
            listener.onProviderLoginListener(ResultAPI())
            return
        }

        // The outcome arrives later through `loginListener`, which reports to the `listener` field
        // stored above.
        mTencent.a(activity, "get_user_info", loginListener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout")
        if (!isProvisionalKey) {
            listener.onProviderLogoutListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }
        if (!isQQSdkInitialized) {
            listener.onProviderLogoutListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        // Clears the same state as the login failure callbacks and also empties `userToken`. The
        // result is posted to the main handler and then sent through `toMainThread`.
        mTencent.a(HiveCoreInitProvider.initContext)
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        isLogIn = false

        userToken = ""
        getMainThreadHandler().post {
            LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    /**
     * Always reports NOT_SUPPORTED with a null friend list, posted on the main thread.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] QQ is not supported provider.")
        getMainThreadHandler().post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    "[getFriends] QQ is not supported provider."
                ), null
            )
        }
    }

    override fun getProfile() {
        // With a null listener, every outcome is dropped; only a successful response changes
        // `userName` and `userProfileImage`.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {

        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        if (!isProvisionalKey) {
            val errorResult = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4ProviderMissingKey,
                "Provisional key does not exist"
            )
            listener?.onProviderGetProfileListener(errorResult)
            return
        }

        if (!isQQSdkInitialized) {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    ResultAPI.Code.AuthV4QQNotInitialized,
                    ""
                )
            )
            return
        }

        val context = HiveCoreInitProvider.initContext
        val qqToken = mTencent.b()
        // A new `a` is built from the init context and `mTencent.b()` on every call, replacing the
        // previous `mUserInfo`.
        mUserInfo = r.f.a.a(context, qqToken)
        mUserInfo!!.a(object : c {
            override fun onComplete(response: Any) {
                getMainThreadHandler().post {
                    val jsonResponse = response as JSONObject
                    // A missing or non-integer `ret` is reported as a failure and ends the
                    // runnable before any field is set.
                    var ret = 0
                    try {
                        ret = jsonResponse.getInt("ret")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        val failMessage = "[ProviderQQ] Failed to upload profile. $e"
                        listener?.onProviderGetProfileListener(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                failMessage
                            )
                        )
                        return@post
                    }
                    // Success needs `ret` of 0 and a `figureurl` key, but the values read are
                    // `figureurl_qq_2` and `nickname`. For example, `ret` 0 with `figureurl` and
                    // `figureurl_qq_2` but no `nickname` sets `userProfileImage`, leaves
                    // `userName` unchanged and reports a failure.
                    if (0 == ret && jsonResponse.has("figureurl")) {
                        try {
                            userProfileImage =
                                jsonResponse.getString("figureurl_qq_2")
                            userName = jsonResponse.getString("nickname")
                            // The base `getProfile` is reached only after both fields are set.
                            super@AuthV4ProviderQQ.getProfile(listener)
                            return@post
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            listener?.onProviderGetProfileListener(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                    "$e"
                                )
                            )
                            return@post
                        }
                    } else {
                        // Covers a nonzero `ret` or a missing `figureurl`. The message is the
                        // response's `msg`, or the exception text when `msg` is absent.
                        var errorMsg: String? = ""
                        try {
                            errorMsg = jsonResponse.getString("msg")
                        } catch (e: JSONException) {
                            errorMsg = "$e"
                        }
                        listener?.onProviderGetProfileListener(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                errorMsg
                            )
                        )
                        return@post
                    }
                }
            }

            // Uses the network-error code, while warning and cancel both use the cancel code. All
            // three post their result to the main thread.
            override fun onError(uiError: e) {
                LoggerImpl.w("[Provider QQ] getProfile failed.")
                getMainThreadHandler().post {
                    listener?.onProviderGetProfileListener(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile,
                            uiError.b
                        )
                    )
                }
            }

            fun onWarning(code: Int) {
                LoggerImpl.w("[Provider QQ] getProfile warning.")
                getMainThreadHandler().post {
                    listener?.onProviderGetProfileListener(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4QQCancelUploadProfile,
                            "[Provider QQ] getProfile warning."
                        )
                    )
                }
            }

            override fun onCancel() {
                LoggerImpl.w("[Provider QQ] getProfile cancled.")
                getMainThreadHandler().post {
                    listener?.onProviderGetProfileListener(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4QQCancelUploadProfile,
                            "[Provider QQ] getProfile cancled."
                        )
                    )
                }
            }
        })
    }

    /**
     * Shared by every login: a second `login` before the first completes sends the first response
     * to the newer listener.
     */
    var listener: ProviderLoginListener? = null
    /**
     * Holds the object from the most recent `getProfile` request.
     */
    var mUserInfo: a? = null
    /**
     * One instance is reused for every login; both `mTencent.a` and `d.a` in `onResult` are given
     * it.
     */
    private val loginListener by lazy {
        object : c {
            override fun onComplete(response: Any) {

                val info = response as JSONObject
                var iRet = 0
                var openId = ""
                try {
                    // Success depends only on `ret` being 0. A response without `ret` throws
                    // before `iRet` changes and takes the failure branch.
                    if (info.getInt("ret") == 0) iRet = 1
                    openId = info.getString("openid")
                    userToken = info.getString("access_token")

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                if (iRet != 0) { // 성공

                    val reason = "[Provider QQ] login succeeded\n" + "playerId: " + openId
                    LoggerImpl.d(AuthV4.TAG, reason)
                    // Restores `providerAppId`, which logout and the failure callbacks set to
                    // null.
                    myProviderInfo.providerUserId = openId
                    myProviderInfo.providerAppId = QQ_ID
                    isLogIn = true
                    toMainThread(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, reason), listener)
                } else {
                    LoggerImpl.d(AuthV4.TAG, "[Provider QQ] login Failed")
                    toMainThread(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4QQInvalidResponseData,
                            "[Provider QQ] login Failed"
                        ), listener
                    )
                }
            }

            /**
             * The error, cancel and warning callbacks each clear `providerUserId`, `providerAppId`
             * and `isLogIn` as logout does, but leave `userToken` unchanged.
             */
            override fun onError(uiError: e) {
                val errorMessage = "[Provider QQ] login Failed\n" + uiError.b
                LoggerImpl.w(AuthV4.TAG, errorMessage)
                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                isLogIn = false
                toMainThread(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4QQInvalidResponseData,
                        errorMessage
                    ), listener
                )
            }

            override fun onCancel() {
                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                isLogIn = false
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4QQCancel, "Canceled."), listener)
            }

            fun onWarning(code: Int) {
                val errorMessage = "[Provider QQ] login Failed (Warning)\n code: $code"
                LoggerImpl.w(AuthV4.TAG, errorMessage)
                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                isLogIn = false
                toMainThread(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4QQInvalidResponseData,
                        errorMessage
                    ), listener
                )
            }
        }
    }
}
