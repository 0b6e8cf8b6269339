/*
 * Signs the user in through a provider web page in a WebView, then checks the returned access
 * token against the provider's user API. login needs a non-blank client id and refuses to run
 * while isLoginProgress is set. With no usable token it opens a HiveUiActivity whose JavaScript
 * bridge stores the page's result, and onDestroy passes a stored token to verifyAccessToken. With
 * a token and isLogIn already set, it verifies that token directly. verifyAccessToken records the
 * user id, token and login flag on success, clears isLoginProgress and reports on the main thread.
 */
package com.galvivo.authv4.provider

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.widget.ImageView
import android.widget.LinearLayout
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * AuthV4 Weverse Provider SDK
 */

internal object AuthV4ProviderWeverse : AuthV4ProviderAdapter(AuthV4.ProviderType.WEVERSE) {
    private const val KEY_clientId = "@clientId"
    private const val KEY_isTest = "@isTest"
    /**
     * Only the exact string "true" turns test mode on; any other value or a missing key selects
     * the production hosts. The value is read once, so later changes to providerJsonObject are not
     * seen.
     */
    private val isTest by lazy { providerJsonObject.optString(KEY_isTest, "false")=="true" }

    /**
     * Blocks overlapping logins. It is set before the web login or the direct verification starts,
     * and cleared only in verifyAccessToken's coroutine or in the cancel branch of onDestroy.
     */
    private var isLoginProgress = false

    /**
     * Read lazily once, and the first read also copies the value into myProviderInfo.providerAppId
     * as a side effect. A missing key yields an empty string rather than null.
     */
    private val CLIENT_ID: String? by lazy {
        val s = providerJsonObject.optString(KEY_clientId, "")
        myProviderInfo.providerAppId = s
        s
    }

    // Turns the icon into a high-contrast one: dark pixels become white, light ones black, alpha raised by 200
    private fun convertBlackNWhite(bmp: Bitmap) : Bitmap {
        // setPixel throws on an immutable bitmap, and decoded resources may be immutable, so a
        // mutable ARGB_8888 copy is made first.
        val bmpConv = if(bmp.isMutable) bmp else bmp.copy(Bitmap.Config.ARGB_8888, true)
        for(x in 0 until bmp.width) {
            for(y in 0 until bmp.height) {
                val color = bmpConv.getPixel(x, y)
                val alpha = Color.alpha(color)
                // Weighted luminance, for example: pure red (255,0,0) gives 76, which is below
                // 128, so the pixel turns white. Pure white gives 255, so it turns black.
                val gray = (Color.red(color)*0.2999 + Color.green(color)*0.587 + Color.blue(color)*0.114).toInt()
                val grayScale = if (gray < 128) 255 else 0
                // Alpha is capped at 255: a fully transparent pixel ends at 200, and any alpha of
                // 56 or more becomes opaque.
                bmpConv.setPixel(x, y, Color.argb(if (alpha+200>255) 255 else alpha+200, grayScale, grayScale, grayScale))

            }
        }
        return bmpConv
    }

    private val weverseLoginUrl : String
        get() {
            // isTest picks the staging or production host; the WebView later appends the client_id
            // query parameter.
            val baseURL = if(isTest) "https://account-stage.weversedev.io" else "https://account.weverse.io"


            return "$baseURL/login/webview"
        }

    private val weverseOpenApiUrl : String
        get() {

            val baseURL =
                if(isTest) "https://accountapis.weversedev.io" else "https://accountapi.weverse.io"

            return "$baseURL/openapi/v1/user/me"
        }

    /**
     * Checks the token against the user API and reports the ResultAPI to listener on the main
     * thread. Every path clears isLoginProgress first.
     */
    private fun verifyAccessToken(accessToken: String, listener: ProviderLoginListener) {
        val logger = LoggerImpl
        logger.i("[Provider Weverse] verifyAccessToken")
        logger.iL("    clientId: $CLIENT_ID")

        // Network.sync blocks, so the request runs on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            val response = Network.sync(
                Request(
                    weverseOpenApiUrl,
                    Request.MethodType.GET,
                    mutableMapOf<String, String>().apply {
                        put("X-BENX-CI", CLIENT_ID!!)
                        put("Authorization", "Bearer $accessToken")
                    },
                    Request.ContentType.JSON
                )
            )

            logger.d("[Provider Weverse] verifyAccessToken response: $response")
            // A missing or non-JSON body becomes an empty JSONObject, so the opt lookups below
            // return defaults instead of throwing.
            val responseApiResult = try {
                JSONObject(response.content?.run { String(this) } ?: "")
            } catch (e : Throwable) { null }
                ?: JSONObject()
            // Only HTTP 200 can succeed, and only if isValidated is true and userKey is non-blank.
            // Any other status becomes a NETWORK error carrying the body's code and message, which
            // are 0 and empty when absent.
            val apiResult = when(response.httpStatusCode) {
                200 -> {
                    val userKey = responseApiResult.optString("userKey")
                    val isValidated = responseApiResult.optBoolean("isValidated", false)
                    logger.d("[Provider Weverse] verifyAccessToken userKey: $userKey / isValidated: $isValidated")
                    if(isValidated && !userKey.isBlank()) {
                        myProviderInfo.apply {
                            providerUserId = userKey
                            // The labels make these assignments target the provider object rather
                            // than the apply receiver.
                            this@AuthV4ProviderWeverse.userToken = accessToken
                            this@AuthV4ProviderWeverse.isLogIn = true
                        }
                        ResultAPI()
                    } else {
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4WeverseResponseFailLogin, "Weverse Login error - userKey not found")
                    }
                }
                else -> {
                    val code = responseApiResult.optInt("code")
                    val message = responseApiResult.optString("message")
                    ("[Provider Weverse] verifyAccessToken verify failed(" + response.httpStatusCode + ") " + code + " / " + message).also {
                        logger.w(it)

                    }.let {
                        ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WeverseNetworkError, it)
                    }
                }
            }

            // This is cleared before reporting, so the listener can start a new login from its
            // callback.
            isLoginProgress = false
            Companion.toMainThread(apiResult, listener)
        }
    }

    /**
     * Not supported. The result is posted to the main thread, so the listener is called
     * asynchronously with null data.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        val msg = "[Provider Weverse] getFriends() - not supported."
        LoggerImpl.w(msg)
        Companion.getMainThreadHandler().post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4WeverseNotSupported,
                    msg
                ), null
            )
        }
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        val msg = "[Provider Weverse] getProfile() - not supported."
        LoggerImpl.w(msg)
        Companion.getMainThreadHandler().post {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4WeverseNotSupported,
                    msg
                )
            )
        }
    }

    /**
     * True only when a non-blank client id is configured; login refuses to start without one.
     */
    override val isProvisionalKey: Boolean get() {
        return !(CLIENT_ID==null || CLIENT_ID!!.isNullOrBlank())
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[Provider Weverse] Weverse Login")

        if (!isProvisionalKey) {
            Companion.toMainThread(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                ), listener
            )
            return
        }

        if (isLoginProgress) {
            val msg = "[Provider Weverse] login in progress"
            LoggerImpl.w(msg)
            Companion.toMainThread(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4WeverseInProgressLoginLogout,
                    msg
                ), listener
            )
            return
        }

        val userToken = this.userToken
        // The web login opens unless a non-blank token exists and isLogIn is true. For example, a
        // token left behind with isLogIn false still goes through the page.
        if (!(userToken!=null && isLogIn) || userToken.isBlank()) {
            isLoginProgress = true

            val intent = Intent().apply {
                putExtra("hive_ui_clear_background", true)
            }
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                object : OnActivityLifecycle() {


                    // The last values the page sent through the JavaScript bridge. onDestroy reads
                    // them to choose between verification and cancellation.
                    var inStorageCode: Int? = null
                    var inStorageMessage: String? = null
                    var inStorageAccessToken: String? = null
                    var inStorageRefreshToken: String? = null

                    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
                    override fun onCreate(activity: Activity, bundle: Bundle?) {

                        val toolBar = ImageView(activity).apply {
                            setImageBitmap(AuthV4ProviderWeverse.convertBlackNWhite(BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel)))
                            setPadding(20, 20, 20, 20)
                            // Closing here leaves no stored token, so onDestroy reports a cancel.
                            setOnClickListener { activity.finish() }
                        }.let {
                            LinearLayout(activity).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                gravity = Gravity.END
                                setBackgroundColor(Color.WHITE)
                                addView(it)
                            }
                        }

                        val webView = HiveWebView(activity).apply {
                            this.requestOptions.checkWhiteListDomain = false
                            this.requestOptions.supportHiveTheme = false
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true

                            // The page calls weverseAccountResult on the object it sees under this
                            // name.
                            addJavascriptInterface(
                                JavaScriptExtension(activity),
                                "weverseWebkit"
                            )
                            webChromeClient = WebChromeClient()
                            webViewClient = HiveWebViewClient()
                            // The client id goes to the login page as the client_id query
                            // parameter.
                            loadUrl("${AuthV4ProviderWeverse.weverseLoginUrl}?client_id=${AuthV4ProviderWeverse.CLIENT_ID}")
                        }

                        LinearLayout(activity).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            orientation = LinearLayout.VERTICAL
                            addView(toolBar)
                            addView(webView)
                            activity.setContentView(this)
                        }
                    }

                    // Verification runs only when isCalledFinish is set and a non-blank token was
                    // stored. Every other exit reports CANCELED with the last code and message,
                    // which are null if the page never called back.
                    override fun onDestroy(activity: Activity) {
                        if(isCalledFinish && inStorageAccessToken!=null && !inStorageAccessToken.isNullOrBlank()) {
                            verifyAccessToken(inStorageAccessToken!!, listener)
                        } else {
                            "Weverse Login canceled due to other error. - $inStorageCode / $inStorageMessage".let {
                                ResultAPI(
                                    ResultAPI.CANCELED,
                                    ResultAPI.Code.AuthV4WeverseLoginCancel,
                                    it
                                )
                            }.run {
                                isLoginProgress = false
                                Companion.toMainThread(this, listener)
                            }
                        }
                    }

                    inner class JavaScriptExtension(val activity: Activity) {

                        @JavascriptInterface
                        fun weverseAccountResult(code: Int, message: String, accessToken: String, refreshToken: String) {
                            LoggerImpl.i("[Provider Weverse] weverseAccountResult : " +
                                    "    \n" +
                                    "code: $code, " +
                                    "    \n" +
                                    "message: $message")
                            inStorageCode = code
                            inStorageMessage = message
                            if(code == 200) {
                                activity.finish()
                                inStorageAccessToken = accessToken
                            } else {
                                inStorageAccessToken = null
                            }
                            inStorageRefreshToken = refreshToken
                        }
                    }
                }
            )
        } else {
            LoggerImpl.d("[Provider Weverse] login userToken exist.")
            isLoginProgress = true
            verifyAccessToken(userToken, listener)
        }
    }

    /**
     * Logout is local and always reports success. It does not touch isLoginProgress.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[Provider Weverse] Weverse Logout")
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        Companion.toMainThread(ResultAPI(), listener)
    }

    /**
     * bRemoveProviderAlso has no effect here.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
