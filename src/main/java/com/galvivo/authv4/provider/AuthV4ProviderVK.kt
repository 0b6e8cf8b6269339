/*
 * Connects the shared AuthV4 provider flow to the VK SDK as a singleton. When it loads, it reads
 * the VK app id from the provider JSON and checks that the id is non-blank and that the SDK class
 * can be loaded; only then does it start a token tracker and initialize the SDK. login, logout,
 * getFriends and getProfile each first reject a missing key or an SDK that is not ready, then post
 * their work to the main-thread handler and report through a listener. A pending login listener is
 * kept in providerLoginListener across the VK login screen and answered in onResult, so activity
 * results must reach onResult. Token, user id and app id live in inherited state (userToken,
 * myProviderInfo, isLogIn), which the tracker, login, logout and onResult all write.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKAccessTokenTracker
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKApi
import com.vk.sdk.api.VKError
import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse
import com.vk.sdk.util.VKUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AuthV4ProviderVK : AuthV4ProviderAdapter(AuthV4.ProviderType.VK ) {
    /**
     * Non-null while a login is in flight. It is set in login and cleared once a result is
     * delivered, so a second login or a logout in that window gets IN_PROGRESS. When wakeUpSession
     * reports LoggedOut or Pending it stays set until onResult answers it.
     */
    private var providerLoginListener: ProviderLoginListener? = null
    /**
     * Non-null only between a logout call and its posted runnable, so a second logout cannot be
     * queued meanwhile.
     */
    private var providerLogoutListener: ProviderLogoutListener? = null

    private const val KEY_id = "@id"
    /**
     * Read once, on first access, from the provider JSON, falling back to an empty string when the
     * key is absent. That first read also copies the id into myProviderInfo.providerAppId. Because
     * it is lazy, the value never changes afterwards.
     */
    private val VK_ID: String by lazy {
        providerJsonObject.optString(KEY_id, "").also { myProviderInfo.providerAppId = it }
    }

    /**
     * Evaluated once when the object loads, before the init block below. It is false when the app
     * id is blank (the exception thrown here is caught at once) or when the VK SDK class cannot be
     * loaded. getFriends, getProfile, login, logout and onResult all check it before calling into
     * VKSdk.
     */
    private val isVKSdkInitialized = try {
        if (!isProvisionalKey) {
            throw Exception("VK ID is empty.")
        }
        Class.forName("com.vk.sdk.VKSdk")
        true
    } catch (e: Exception) {
        LoggerImpl.w("VKImpl", e.toString())
        false
    }

    /**
     * The token tracker is started before customInitialize, and only when the check above passed.
     */
    init {
        if (isVKSdkInitialized) {
            object : VKAccessTokenTracker() {
                override fun onVKAccessTokenChanged(
                        oldToken: VKAccessToken?,
                        newToken: VKAccessToken?
                ) {
                    LoggerImpl.d("VK", "onVKAccessTokenChanged")
                    // A null new token resets the token, user id and app id to the same empty
                    // values logout uses, but leaves isLogIn untouched. A non-null token refreshes
                    // all three.
                    if (newToken == null) {
                        LoggerImpl.d("VK", "onVKAccessTokenChanged : newToken not null")
                        userToken = null
                        myProviderInfo.providerUserId = ""
                        myProviderInfo.providerAppId = null
                    } else {
                        userToken = newToken.accessToken
                        myProviderInfo.providerUserId = newToken.userId
                        myProviderInfo.providerAppId = VK_ID
                    }
                }
            }.startTracking()
            try {
                // VK_ID.toInt() throws NumberFormatException for a non-numeric id. The catch only
                // logs it and leaves isVKSdkInitialized as it was.
                VKSdk.customInitialize(
                        Configuration.context, VK_ID.toInt(),
                        null
                )
            } catch (e: Exception) {
                LoggerImpl.e("VK", "Can not get VKAppId. must set vkAppId Attribute in hive_config.xml")
            }
        }
    }

    /**
     * The two guard failures below report a null friend list, while request failures report an
     * empty list, so callers must handle both.
     */
    override fun getFriends(listener: ProviderFriendsListener) {

        if (!isVKSdkInitialized) {
            listener.onProviderFriendsListener(
                    ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, ""), null
            )
            return
        }

        if (!VKSdk.isLoggedIn()) {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.Code.AuthV4VKInvalidSession, ""), null)
            return
        }

        LoggerImpl.w(AuthV4.TAG, "[getFriends] VK is not supported provider.")

        // The request is built and sent from the main-thread handler, and each listener call below
        // is posted back through the same handler.
        getMainThreadHandler().post {
            // 1st step - prepare arguments for API request
            val params = VKParameters()
            params.put("fields", "uid, first_name, last_name, lists, contacts, education")
            params.put("count", "100931731455")

            // 2. Prepare request
            val apiGet = VKApi.friends().get(params)

            // 3. Send request
            apiGet.executeWithListener(object : VKRequest.VKRequestListener() {

                // Reports RESPONSE_FAIL with the get-friends failure code and an empty list.
                override fun attemptFailed(
                        request: VKRequest,
                        attemptNumber: Int,
                        totalAttempts: Int
                ) {
                    super.attemptFailed(request, attemptNumber, totalAttempts)
                    getMainThreadHandler().post {
                        listener.onProviderFriendsListener(
                                ResultAPI(
                                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                        "[Provider VK friends.get] attemptFailed"
                                ), ArrayList()
                        )
                    }
                }

                override fun onComplete(response: VKResponse) {
                    super.onComplete(response)

                    // Starts empty and is returned with a success result even when parsing fails,
                    // so a malformed response still gives success with no ids.
                    val friendIds = ArrayList<String>()

                    // 4. Parse the answer (get snapshot of the answer in a common JSON Object)
                    val json = response.json
                    var jsonResponse: JSONObject? = null //리스폰스 정보
                    var iFriendCount = 0 // 친구 수
                    var jsonArrayItems: JSONArray? = null //친구 정보 array
                    // getJSONObject and getInt throw rather than return null, so after a parse
                    // error the variables keep their initial values. For example, a missing count
                    // leaves iFriendCount at 0, and no items are read.
                    try {
                        jsonResponse = json.getJSONObject("response")
                        iFriendCount = jsonResponse!!.getInt("count")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    if (iFriendCount > 0 && jsonResponse != null) {
                        try {
                            jsonArrayItems = jsonResponse.getJSONArray("items")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    // Ids are read only when the items array holds exactly count entries. For
                    // example, count 3 with 2 items skips the loop and returns success with an
                    // empty list, while count 2 with items [{"id":5},{"id":7}] gives ["5","7"].
                    if (jsonArrayItems != null && jsonArrayItems.length() == iFriendCount && iFriendCount > 0) {
                        var i = 0
                        while (i < iFriendCount) {
                            // A JSONException on one element is printed and that element is
                            // skipped, so the list can end up shorter than count.
                            try {
                                val friendObject = jsonArrayItems.get(i)
                                val id: String

                                // An item may be a full user object, whose numeric id is read, or
                                // a bare integer, which is used as it is.
                                if (friendObject is JSONObject) {
                                    id = friendObject.getInt("id").toString()
                                } else if (friendObject is Int) {
                                    id = friendObject.toString()
                                } else {
                                    id = (friendObject as Int).toString()
                                }

                                friendIds.add(id)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                            i++
                        }
                    }

                    getMainThreadHandler().post {
                        listener.onProviderFriendsListener(
                                ResultAPI(),
                                friendIds
                        )
                    }

                }

                // The error's code, message and reason are joined into the result message, and the
                // list passed is empty, not null.
                override fun onError(error: VKError) {
                    super.onError(error)

                    val errorMessage = "[Provider VK friends.get] errorCode : " + error.errorCode +
                            ", errorMessage : " + error.errorMessage + ", errorReason : " + error.errorReason
                    getMainThreadHandler().post {
                        listener.onProviderFriendsListener(
                                ResultAPI(
                                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                        errorMessage
                                ), ArrayList()
                        )
                    }
                }

                override fun onProgress(progressType: VKRequest.VKProgressType, bytesLoaded: Long, bytesTotal: Long) {
                    super.onProgress(progressType, bytesLoaded, bytesTotal)
                    LoggerImpl.d("VK", "[Provider VK friend.get] onProgress")
                }
            })
        }

    }

    /**
     * Same as getProfile(null): the request still runs and can update userProfileImage and
     * userName, but no listener is handed on.
     */
    override fun getProfile() {
        getProfile(null)
    }

    /**
     * All three branches only build a runnable, which is posted at the end, so even guard failures
     * reach the listener asynchronously on the main-thread handler. The missing-key check comes
     * first because a blank id also makes isVKSdkInitialized false, which would otherwise hide the
     * more specific code.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {

        val runnable: Runnable

        if (!isProvisionalKey) {
            runnable = Runnable {
                listener?.onProviderGetProfileListener(
                        ResultAPI(
                                ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey,
                                "Provisional key does not exist"
                        )
                )
            }
        } else if (!isVKSdkInitialized) {
            runnable = Runnable {
                listener?.onProviderGetProfileListener(
                        ResultAPI(
                                ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4VKNotInitialized,
                                "[Provider VK] need VK initialize"
                        )
                )
            }
        } else {
            runnable = Runnable {
                // 1st step - prepare arguments for API request
                val params = VKParameters()
                params.put("fields", "photo_100, nickname")

                // 2. Prepare request
                val apiGet = VKApi.users().get(params)

                // 3. Send request
                apiGet.executeWithListener(object : VKRequest.VKRequestListener() {

                    override fun attemptFailed(
                            request: VKRequest,
                            attemptNumber: Int,
                            totalAttempts: Int
                    ) {
                        super.attemptFailed(request, attemptNumber, totalAttempts)

                        // A failed attempt is reported as UNKNOWN with the upload-profile failure
                        // code.
                        getMainThreadHandler().post {
                            listener?.onProviderGetProfileListener(
                                    ResultAPI(
                                            ResultAPI.UNKNOWN,
                                            ResultAPI.Code.AuthV4VKResponseFailUploadProfile, "[Provider VK] attemptFailed"
                                    )
                            )
                        }
                    }

                    override fun onComplete(vkResponse: VKResponse) {
                        super.onComplete(vkResponse)

                        val json = vkResponse.json
                        // Each response element overwrites the same two fields, so with several
                        // users the last one wins. getString throws when a field is absent, and
                        // the catch then ends the loop. For example, an entry with photo_100 but
                        // no nickname updates the image but keeps the old name.
                        try {
                            val array = json.getJSONArray("response")
                            val length = array.length()
                            var i = 0
                            while (i < length) {
                                val itemObject = array.getJSONObject(i)
                                if (itemObject != null) {
                                    userProfileImage = itemObject.getString("photo_100")
                                    userName = itemObject.getString("nickname")
                                }
                                i++
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        // Runs whether or not parsing succeeded. On this path the listener is not
                        // called here; it is only passed on to the adapter's getProfile.
                        super@AuthV4ProviderVK.getProfile(listener)
                    }

                    override fun onError(error: VKError) {
                        super.onError(error)
                        val errorMessage = "[Provider VK] errorCode : " + error.errorCode +
                                ", errorMessage : " + error.errorMessage + ", errorReason : " + error.errorReason

                        // Unlike attemptFailed, which reports UNKNOWN, an error here is reported
                        // as CANCELED with the same upload-profile code.
                        getMainThreadHandler().post {
                            listener?.onProviderGetProfileListener(
                                    ResultAPI(
                                            ResultAPI.CANCELED, ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                            errorMessage
                                    )
                            )
                        }
                    }

                    override fun onProgress(progressType: VKRequest.VKProgressType, bytesLoaded: Long, bytesTotal: Long) {
                        super.onProgress(progressType, bytesLoaded, bytesTotal)

                        LoggerImpl.d("VK", "[Provider VK] onProgress")
                    }
                })
            }
        }

        getMainThreadHandler().post(runnable)
    }

    /**
     * True when the lazily read app id has any non-whitespace character. The first call triggers
     * that read and so also fills myProviderInfo.providerAppId.
     */
    override val isProvisionalKey: Boolean
        get() = !VK_ID.isBlank()

    /**
     * The guards run in a fixed order: missing key, SDK not ready, then login already pending.
     * Each guard answers only the new listener and leaves any pending one untouched.
     */
    override fun login(listener: ProviderLoginListener) {
        if (!isProvisionalKey) {
            val result = ResultAPI(
                    ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
            )
            toMainThread(result, listener)
            return
        }

        if (!isVKSdkInitialized) {
            toMainThread(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4VKNotInitialized, ""), listener)
            return
        }

        if (providerLoginListener != null) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4VKInProgress, ""), listener)
            return
        }

        // Stored before posting, so a second login that arrives before wakeUpSession runs is
        // already rejected.
        providerLoginListener = listener

        getMainThreadHandler().post {

            VKSdk.wakeUpSession(HiveActivity.recentActivity, object : VKCallback<VKSdk.LoginState> {
                override fun onResult(res: VKSdk.LoginState) {
                    when (res) {
                        VKSdk.LoginState.LoggedOut -> {
                            // user wasn't logged in; the pending listener is answered in onResult(requestCode, ...)
                            LoggerImpl.d("VK", "wakeUpSession's onResult : LoggedOut")
                            // Starts the VK login UI with the friends, wall, email and offline
                            // scopes. The return skips the reset of providerLoginListener at the
                            // end of onResult, so the listener waits for the activity result.
                            VKSdk.login(
                                HiveActivity.recentActivity,
                                "friends", "wall", "email", "offline"
                            )
                            return
                        }
                        VKSdk.LoginState.LoggedIn -> {
                            // user is already logged in

                            LoggerImpl.d("VK", "wakeUpSession's onResult : LoggedIn")
                            val accessToken = VKAccessToken.currentToken()
                            val result: ResultAPI
                            // An existing session answers the listener straight from the current
                            // token without a new login. A token object whose accessToken string
                            // is null counts as a failure.
                            if (accessToken?.accessToken != null) {
                                userToken = accessToken.accessToken
                                myProviderInfo.providerUserId = accessToken.userId
                                isLogIn = true
                                result = ResultAPI() // result ok
                            } else {
                                result = ResultAPI(
                                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKTokenResponseError,
                                        "wakeUpSession's onResult : LoggedIn. but AccessToken is invalid."
                                )
                            }

                            toMainThread(result, listener)
                        }
                        // Returning here keeps providerLoginListener set, so only onResult can
                        // answer and clear it. Until then, further logins and logouts get
                        // IN_PROGRESS.
                        VKSdk.LoginState.Pending -> {
                            LoggerImpl.d("VK", "wakeUpSession's onResult : Pending")
                            // VK SDK does something. Wait for result
                            return
                        }
                        VKSdk.LoginState.Unknown -> {
                            LoggerImpl.d("VK", "wakeUpSession's onResult : Unknown")
                            // Something is wrong

                            val result = ResultAPI(
                                    ResultAPI.Code.AuthV4VKResponseFailLogin,
                                    "wakeUpSession's onResult : Unknown"
                            )
                            toMainThread(result, listener)
                        }
                        else -> {
                            LoggerImpl.d("VK", "wakeUpSession's onResult : default")
                            val result = ResultAPI(
                                    ResultAPI.Code.AuthV4VKResponseFailLogin,
                                    "wakeUpSession's onResult : default"
                            )
                            toMainThread(result, listener)
                        }
                    }

                    // Reached for LoggedIn, Unknown and any other state, after the listener has
                    // been answered.
                    providerLoginListener = null
                }

                // Codes -101, -103, -104 and -105 become RESPONSE_FAIL with the response-error
                // code, and -102 becomes CANCELED with the cancel code. Any other code has its
                // code, message and reason put into the text. onResult repeats this mapping, so
                // the two must change together.
                override fun onError(error: VKError) {
                    LoggerImpl.d("VK", "wakeUpSession's onError")
                    // VK SDK error codes
                    var result: ResultAPI = when (error.errorCode) {
                        -101 -> ResultAPI(
                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                "VK API ERROR"
                        )
                        -105 -> ResultAPI(
                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                "VK REQUEST HTTP FAILED"
                        )
                        -104 -> ResultAPI(
                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                "VK JSON FAILED"
                        )
                        -103 -> ResultAPI(
                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                "VK REQUEST NOT PREPARED"
                        )
                        -102 -> ResultAPI(
                                ResultAPI.CANCELED, ResultAPI.Code.AuthV4VKCancel,
                                "VK USER CANCELED"
                        )
                        else -> {
                            val errorMessage = ("VK Unknown Error. Might be http error. "
                                    + "errorCode : " + error.errorCode + ", errorMessage : " + error.errorMessage + ", errorReason : "
                                    + error.errorReason)
                            ResultAPI(
                                    ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                    errorMessage
                            )
                        }
                    }
                    toMainThread(result, listener)
                    providerLoginListener = null
                }
            })
        }

        // Runs synchronously on the caller's thread, so it logs before the posted wakeUpSession
        // runs. It logs only the first fingerprint and has no effect on the login.
        val fingerprints = VKUtil.getCertificateFingerprint(Configuration.context, Android.getPackageName())
        LoggerImpl.d("VK", "fingerprints = " + fingerprints[0])
    }

    /**
     * Also refuses while a login is pending, so a logout cannot reset state that the login
     * callback is about to write.
     */
    override fun logout(listener: ProviderLogoutListener) {
        if (!isProvisionalKey) {
            toMainThread(ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
            ), listener)
            return
        }

        if (!isVKSdkInitialized) {
            toMainThread(ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, ""), listener)
            return
        }
        if (providerLoginListener != null) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4VKInProgress, ""), listener)
            return
        }
        if (providerLogoutListener != null) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4VKInProgress, ""), listener)
            return
        }

        // Set here and cleared inside whichever runnable gets posted, so a second logout is
        // refused until that runnable has run.
        providerLogoutListener = listener

        // VKSdk.isLoggedIn is checked now on the calling thread, not when the runnable runs. A
        // not-logged-in state is reported as a RESPONSE_FAIL logout failure, not as success.
        val runnable: Runnable
        // 로그아웃.
        if (VKSdk.isLoggedIn()) {
            runnable =
                    Runnable {
                        // After VKSdk.logout, the token, user id and app id are reset and isLogIn
                        // is set to false before the listener is told of success.
                        VKSdk.logout()
                        // 객체 및 파라미터 초기화
                        myProviderInfo.providerUserId = ""
                        myProviderInfo.providerAppId = null
                        isLogIn = false
                        userToken = null

                        LoggerImpl.d(AuthV4.TAG, "[Provider VK] logout success.")
                        toMainThread(ResultAPI(), listener)
                        providerLogoutListener = null
                    }
        } else {
            runnable =
                    Runnable {
                        LoggerImpl.d(AuthV4.TAG, "[Provider VK] NOT logged in.")
                        toMainThread(
                                ResultAPI(
                                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseFailLogout,
                                        "[Provider VK] NOT logged in."
                                ), listener
                        )
                        providerLogoutListener = null
                    }
        }
        getMainThreadHandler().post(runnable)
    }

    /**
     * bRemoveProviderAlso is ignored, so both overloads behave the same.
     */
    override fun logout(
            listener: ProviderLogoutListener,
            bRemoveProviderAlso: Boolean
    ) {
        logout(listener)
    }

    /**
     * Must receive the activity result of the login started in login. Without it, a listener left
     * pending after LoggedOut is never answered, and every later login and logout returns
     * IN_PROGRESS. When the SDK is not ready it returns without calling the adapter.
     */
    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        if (!isVKSdkInitialized) {
            return
        }
        // VKSdk.onActivityResult returns false for results it does not handle, and only those
        // results are passed on to the adapter's onResult.
        if (!VKSdk.onActivityResult(
                        requestCode, responseCode, intent,
                        object : VKCallback<VKAccessToken> {
                            // Unlike the LoggedIn branch of login, this path also sets
                            // providerAppId to VK_ID. providerLoginListener is passed as it is,
                            // even if no login is pending, and then cleared.
                            override fun onResult(res: VKAccessToken) {
                                LoggerImpl.d("VK","onActivityResult - onResult.")
                                userToken = res.accessToken
                                myProviderInfo.providerUserId = res.userId
                                myProviderInfo.providerAppId = VK_ID
                                isLogIn = true
                                toMainThread(ResultAPI(), providerLoginListener)
                                providerLoginListener = null
                            }

                            // Uses the same code-to-result mapping as login's onError.
                            override fun onError(error: VKError) {
                                LoggerImpl.d("VK", "onActivityResult - onError. error : " + error)
                                // VK SDK error codes
                                val result: ResultAPI = when (error.errorCode) {
                                    -101 -> ResultAPI(
                                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                            "VK API ERROR"
                                    )
                                    -105 -> ResultAPI(
                                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                            "VK REQUEST HTTP FAILED"
                                    )
                                    -104 -> ResultAPI(
                                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                            "VK JSON FAILED"
                                    )
                                    -103 -> ResultAPI(
                                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                            "VK REQUEST NOT PREPARED"
                                    )
                                    -102 -> ResultAPI(
                                            ResultAPI.CANCELED, ResultAPI.Code.AuthV4VKCancel,
                                            "VK USER CANCELED"
                                    )
                                    else -> {
                                        val errorMessage = ("VK Unknown Error. Might be http error. "
                                                + "errorCode : " + error.errorCode + ", errorMessage : " + error.errorMessage + ", errorReason : "
                                                + error.errorReason)
                                        ResultAPI(
                                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError,
                                                errorMessage
                                        )
                                    }
                                }
                                toMainThread(result, providerLoginListener)
                                providerLoginListener = null
                            }
                        })) {
            super.onResult(requestCode, responseCode, intent)
        }

    }
}
