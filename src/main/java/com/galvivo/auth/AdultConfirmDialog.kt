package com.galvivo.auth

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.adultconfirm.AdultCheck
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import unnamed.IAPV2Impl

/**
 * Full-screen dialog with no action bar, made of a black button bar above the verification
 * WebView. Nothing appears until show() gets a "Y" answer from the server.
 */
class AdultConfirmDialog : Dialog {

    /**
     * Assigned only on the "Y" path of show(), on the main looper. It stays null until then, so
     * onKeyDown and onPageFinished treat it as optional.
     */
    private var mWebView: WebView? = null

    /**
     * Lazily built so the same ImageView instances that createBaseView adds to the layout are
     * later enabled or tinted by onPageFinished.
     */
    private val mBackButton by lazy { ImageView(context) }
    private val mCloseButton by lazy { ImageView(context) }

    /**
     * The UNKNOWN code doubles as a sentinel: the final post in show() calls super.show() only
     * while errorCode is still UNKNOWN, and reports every other code to the listener instead.
     */
    private var result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")
    /**
     * When null, the web page is signed in with the main account's vid and access token; otherwise
     * it uses this player's id and token.
     */
    private var playerInfo: AuthV4.PlayerInfo? = null
    private var listener: Auth.AuthAdultConfirmListener? = null

    /**
     * 메인 컨텍스트만 사용
     */
    constructor(context: Context, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.d("[AdultConfirm] create")
        // A null listener makes the constructor return early, so listener stays null and every
        // later listener?.onAuthAdultConfirm call is skipped.
        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }
        // This constructor always uses the main account session for the POST body in show().
        playerInfo = null
        this.listener = listener
    }

    /**
     * 메인 컨텍스트와 플레이어 컨텍스트 사용
     * - 세션 정보는 플레이어 서명 정보를 사용
     */
    constructor(context: Context, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.d("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
            return
        }
        this.playerInfo = playerInfo
        this.listener = listener
    }

    /**
     * Written by schemeEvent from the c2s redirect and read and cleared by the dismiss listener. A
     * "Y" here is the only way a dismissal reports SUCCESS.
     */
    private var queryParameterResult: String? = null
    private var queryParameterResultMsg: String? = null

    /**
     * Turns the close icon into a high-contrast black-or-white image with mostly opaque pixels, so
     * it shows clearly on the black button bar.
     */
    private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        var bmpOut = bitmap
        // getPixel/setPixel need a mutable bitmap, so an immutable input is first copied as
        // ARGB_8888. A mutable input is changed in place and returned.
        bmpOut = if (bmpOut.isMutable) bmpOut else bmpOut.copy(Bitmap.Config.ARGB_8888, true)
        val width = bitmap.width
        val height = bitmap.height
        for (x in 0 until width) {
            for (y in 0 until height) {
                var pixel = bmpOut.getPixel(x, y)
                val alpha = Color.alpha(pixel)
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)
                // Luma-style weighting. For example, (200, 100, 50) gives 59.98 + 58.7 + 5.7 =
                // 124.38, which truncates to 124.
                val gray = (red * 0.2999 + green * 0.587 + blue * 0.114).toInt()
                // Hard threshold with no gray levels: 124 becomes 0 (black), and only values from
                // 129 upward become 255 (white).
                val newColor = if (gray > 128) 255 else 0
                // Raises alpha by 200 and caps it at 255: alpha 0 becomes 200, and any alpha of 55
                // or more becomes fully opaque.
                pixel = if (alpha + 200 > 255) 255 else alpha + 200
                pixel = Color.argb(pixel, newColor, newColor, newColor)
                bmpOut.setPixel(x, y, pixel)
            }
        }
        return bmpOut
    }

    /**
     * Builds the vertical layout of a horizontal button bar over the web view. The web view is
     * added last, so it fills the space under the bar.
     */
    private fun createBaseView(context: Context, webView: WebView?, backImg: Bitmap, closeImg: Bitmap): View {
        val baseTopLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
        }

        // 버튼 부분
        val baseTopButtonLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(Color.BLACK)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        //  back 버튼
        mBackButton.also {
            // Both buttons use weight 1.0 with MATCH_PARENT width, so they split the bar's width
            // evenly.
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            )
            it.setImageBitmap(backImg)
            // Goes back in the web view's history only when there is history. Otherwise the tap
            // does nothing, and the button is also disabled and grayed by onPageFinished.
            it.setTouchEffect { _ ->
                if (webView != null && webView.canGoBack()) {
                    webView.goBack()
                }
            }
        }

        mCloseButton.also {
            it.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
                )
            it.setImageBitmap(closeImg)
            // Dismissing fires the dismiss listener set in show(). Without a prior "Y" from the
            // page, that reports CANCELED with "user canceled".
            it.setTouchEffect { _ ->
                dismiss()
            }
        }

        baseTopButtonLayout.addView(mBackButton)
        baseTopButtonLayout.addView(mCloseButton)
        baseTopLayout.addView(baseTopButtonLayout)
        // A null webView is passed through as is, which leaves only the button bar visible.
        baseTopLayout.addView(webView)

        return baseTopLayout
    }

    /**
     * Creates the web view, attaches the page callbacks and starts loading strURL by POSTing
     * postString as the request body.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(context: Context, strURL: String, postString: String): WebView {
        return WebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // Zoom Param
            setInitialScale(0)
            // setInitialScale(0) selects the WebView's default scaling, and together with overview
            // mode and a wide viewport the page is fitted to the screen width.
            setPadding(0, 0, 0, 0)
            settings.apply {
                loadWithOverviewMode = true
                builtInZoomControls = true
                useWideViewPort = true
                javaScriptEnabled = true
            }
            // Disables the cache on API levels above 18, so each verification page is fetched
            // fresh from the network.
            if (Build.VERSION.SDK_INT > 18) {
                this.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            }
            webViewClient = WebViewCallBack(context)
            // Replaces page alert() calls with a native non-cancelable AlertDialog. Returning true
            // tells the WebView the alert is handled, and result.confirm() on OK lets the page
            // continue.
            webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(
                        view: WebView,
                        url: String,
                        message: String,
                        result: JsResult
                ): Boolean {
                    LoggerImpl.d(null, "[AdultConfirm] onJsAlert: $message")
                    AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(
                                    android.R.string
                                            .ok
                            ) { _, _ ->
                                result.confirm()
                            }
                            .setCancelable(false)
                            .create().show()
                    return true
                }
            }
            // The JSON body built in show() is sent as UTF-8 bytes through postUrl. loadUrl, a
            // plain GET, is used only if encode stayed null.
            var encode: ByteArray? = null
            try {
                val charset = Charset.forName("UTF-8")
                encode = postString.toByteArray(charset)
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
            }

            // POST
            if (encode != null) {
                postUrl(strURL, encode)
            } else {
                loadUrl(strURL)
            }
        }

    }

    /**
     * Inner class, so it can reach the dialog's mWebView, mBackButton, query fields and dismiss().
     * It shows a progress dialog while pages load and turns the result redirect into a dismissal.
     */
    inner class WebViewCallBack(
            var context: Context
    ) : HiveWebViewClient() {

        /**
         * Created on first use, then reused for every page load of this client. Each error or
         * finish callback hides it only if it is showing.
         */
        private val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(context).apply {
                setMessage("loading...")
                setCancelable(true)
            }
        }

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            // back button activation
            if (mWebView?.canGoBack() == true) {
                // History decides the back button state: enabled with its color filter cleared
                // when the web view can go back, otherwise disabled and tinted dark gray.
                mBackButton.also {
                    it.isEnabled = true
                    it.drawable.clearColorFilter()
                }
            } else {
                mBackButton.also {
                    it.isEnabled = false
                    it.drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")
            val progressDialog = webProgressDialog
            // The show is posted to the main looper instead of being run directly. The local copy
            // makes sure the same lazy instance is shown.
            Handler(Looper.getMainLooper()).post {
                progressDialog.show()
            }
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Legacy error callback. It only logs, hides the progress dialog and defers to the base
         * client.
         */
        @Suppress("DEPRECATION")
        override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
        ) {
            LoggerImpl.w(
                    "[AdultConfirm] (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl"
            )
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        @TargetApi(23)
        override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
        ) {
            // Only main-frame failures hide the progress dialog. A failing sub-resource such as an
            // image leaves it up until onPageFinished.
            if (request.isForMainFrame) {
                LoggerImpl.w(
                        "[AdultConfirm] onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}"
                )
                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }
            super.onReceivedError(view, request, error)
        }

        @TargetApi(23)
        override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
        ) {
            // Same main-frame filter as onReceivedError: HTTP errors on sub-resources do not close
            // the progress dialog.
            if (request.isForMainFrame) {
                LoggerImpl.d(
                        "[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}"
                )
                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
        ) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")
            // Hides the progress dialog before the base client decides how to handle the SSL
            // error.
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            super.onReceivedSslError(view, handler, error)
        }

        override fun schemeEvent(
                view: WebView,
                scheme: Scheme
        ): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                val nextUrl = scheme.url
                val uri = Uri.parse(nextUrl)
                if (uri.scheme.equals("c2s") && uri.host.equals("adultAuthResult")) {
                    queryParameterResult = uri.getQueryParameter("result")
                    queryParameterResultMsg = uri.getQueryParameter("result_msg")
                    LoggerImpl.d("[AdultConfirm] queryParameterResult : ${queryParameterResult ?: "null"}")
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : ${queryParameterResultMsg ?: "null"}")
                    // Dismissal hands control to the dismiss listener from show(), which reads the
                    // two stored parameters. Returning true consumes the URL so the WebView does
                    // not try to load it.
                    dismiss()
                    return true
                }
            } catch (e: java.lang.Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }
            // Any other scheme, or a parse failure caught above, returns false and is not consumed
            // here.
            return false
        }

        /**
         * Both URL-loading overrides only log and return the base client's decision.
         */
        @TargetApi(24)
        override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
        ): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            LoggerImpl.d("[AdultConfirm] shouldOverrideUrlLoading url : $url")
            return super.shouldOverrideUrlLoading(view, url)
        }

    }

    /**
     * The back key first walks back through the web view's history and dismisses the dialog only
     * when no history is left.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            LoggerImpl.d("[AdultConfirm] onKeyDown: ACTION_DOWN")
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    mWebView?.let { webView ->
                        if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            dismiss()
                        }
                    }
                    // Returns true even when mWebView is still null, so the Dialog's default back
                    // handling is skipped for key-down events.
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Each time the window regains focus, the decor view is passed to
            // Util.setOnSystemUiVisibilityChangeListener.
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * Overrides show(): the dialog becomes visible only if the server answers "Y". Every other
     * answer, or a network failure, goes straight to the listener without showing anything.
     */
    override fun show() {
        val proto = Protocol<AdultCheck>()
        proto.setParam(HiveKeys.KEY_api, "adult_auth_check")
        // A market id of 0 is sent as JSON null rather than the number 0.
        proto.setParam(HiveKeys.KEY_market_id, if (IAPV2Impl.getSelectedMarketId() == 0) JSONObject.NULL else IAPV2Impl.getSelectedMarketId())
        proto.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
        proto.setParam(HiveKeys.KEY_appversion, Android.getAppVersion())
        proto.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
        proto.setParam(HiveKeys.KEY_country, Android.getCountry())
        proto.setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        proto.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
        proto.setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.accessToken)
        proto.setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        proto.setParam(HiveKeys.KEY_world, ConfigurationImpl.getServerId())
        // The callback runs with the Protocol response as receiver, so `this` is the finished
        // request. Its outcome is stored in result and acted on by the final post.
        proto.request {
            val response = this
            if (response.response.isSuccess()) {
                val responseResult: String? = response.response.adultConfirmResult
                val responseResultMsg: String? = response.response.adultConfirmResultMsg
                val url: String = response.response.contentJSONObject.optString("auth_url")
                when {
                    // isNullOrBlank also smart-casts responseResult to non-null for the uppercase
                    // checks below. Those checks use Locale.US, so "y" and "Y" match alike.
                    responseResult.isNullOrBlank() -> {
                        LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                        result = ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthInvalidServerResponse,
                                "httpClientResponse error : responseResult is null"
                        )
                    }
                    responseResult.uppercase(Locale.US) == "Y" -> {
                        LoggerImpl.w("[AdultConfirm] responseResult success")

                        // The back icon keeps its colors. Only the close icon goes through
                        // convertBlackNWhite.
                        val backImg = BitmapFactory.decodeResource(
                                context.resources,
                                android.R.drawable.ic_media_rew
                        )

                        // Bitmap decoding and pixel conversion run here in the response callback,
                        // before any main-looper post.
                        val closeImg = convertBlackNWhite(
                                BitmapFactory.decodeResource(
                                        context.resources,
                                        android.R.drawable.ic_menu_close_clear_cancel
                                )
                        )

                        // params - POST
                        // 플레이어 세션 정보는 따로 넘어온다
                        val jsonObject = JSONObject().putCI()
                        try {
                            // Local val lets playerInfo smart-cast. Null main-account fields
                            // become empty strings in the body.
                            val playerInfo = playerInfo
                            val vid: String
                            val vidSessionKey: String
                            if (playerInfo == null) {
                                val mainPlayer = HiveLifecycle.account
                                vid = mainPlayer.vid ?: ""
                                vidSessionKey = mainPlayer.accessToken ?: ""
                            } else {
                                vid = playerInfo.playerId.toString()
                                vidSessionKey = playerInfo.playerToken
                            }
                            jsonObject.apply {
                                put("appid", ConfigurationImpl.getAppId())
                                put("vid", vid)
                                put("vid_sessionkey", vidSessionKey)
                            }
                        } catch (e: JSONException) {
                            // A JSONException ends the flow here: the listener gets
                            // INVALID_SESSION on the main looper, and the return skips the dismiss
                            // listener, the web view and the final post.
                            LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                            result = ResultAPI(
                                    ResultAPI.INVALID_SESSION,
                                    ResultAPI.Code.AuthInvalidUser,
                                    "[AdultConfirm] invalid user."
                            )
                            Handler(Looper.getMainLooper()).post {
                                listener?.onAuthAdultConfirm(result)
                            }
                            return@request
                        }

                        // Installed before the dialog is shown, so any later dismissal, whether by
                        // the close button, the back key or the c2s redirect, produces one
                        // listener call.
                        setOnDismissListener {
                            Handler(Looper.getMainLooper()).post {
                                // TextUtils.equals is null-safe, so a dismissal with no redirect
                                // yet gives CANCELED. An empty message falls back to
                                // "authorization success" or "user canceled".
                                result = if (TextUtils.equals("Y", queryParameterResult)) {
                                    LoggerImpl.d(null, "[AdultConfirm] authorization success")
                                    if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                        queryParameterResultMsg = "authorization success"
                                    }
                                    ResultAPI(
                                            ResultAPI.SUCCESS,
                                            ResultAPI.Code.Success,
                                            queryParameterResultMsg
                                    )
                                } else {
                                    LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                                    if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                        queryParameterResultMsg = "user canceled"
                                    }
                                    ResultAPI(
                                            ResultAPI.CANCELED,
                                            ResultAPI.Code.AuthUserCanceled,
                                            queryParameterResultMsg
                                    )
                                }
                                listener?.onAuthAdultConfirm(result)
                                // Cleared after reporting, so a reused dialog does not carry over
                                // the previous page's answer.
                                queryParameterResult = null
                                queryParameterResultMsg = null
                            }
                        }
                        // Posted before the final post below, and the main looper runs posts in
                        // order. So the content view is already set when super.show() runs.
                        Handler(Looper.getMainLooper()).post {
                            mWebView = createWebView(context, url, jsonObject.toString())
                            setContentView(createBaseView(context, mWebView, backImg, closeImg))
                        }
                    }
                    // "N" means no verification is needed and counts as SUCCESS. The non-UNKNOWN
                    // code makes the final post report it without showing the dialog.
                    responseResult.uppercase(Locale.US) == "N" -> {
                        LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                        result = ResultAPI(
                                ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "adult confirm skip"
                        )
                    }
                    else -> {
                        // Any other value is RESPONSE_FAIL, carrying the server's own message.
                        LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                        result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthServerResponseNotSuccessful,
                                responseResultMsg
                        )
                    }
                }
            } else {
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                // A failed request becomes a NETWORK result and is reported without showing the
                // dialog.
                result = ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm,
                        "[AdultConfirm] onRequestNetworkTaskListener network error")
            }
            Handler(Looper.getMainLooper()).post {
                // Only the "Y" path leaves result at UNKNOWN, so only it reaches super.show(). For
                // example, a first call answered "N" reports SUCCESS and never opens the dialog.
                if (result.errorCode != ResultAPI.UNKNOWN)
                    listener?.onAuthAdultConfirm(result)
                else
                    super.show()
            }
        }
    }

}
