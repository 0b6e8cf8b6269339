/*
 * Shows a full-screen translucent dialog that holds a HiveWebView, loads an authentication page by
 * GET or POST, and watches the URLs the page navigates to. The seven-argument constructor builds
 * the dialog through createWebViewDialog with a WebViewCallBack client. show then loads the page
 * and posts the dialog's display to the main looper. The client sends matching scheme/host URLs,
 * "hive"/"c2shub" commands and the https redirect host to handlers that store a result in select
 * and dismiss the dialog. AuthV4Dialog.dismiss then reports either select or a stored WebView
 * error to the listener, once, on the main thread.
 */
package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton

import java.io.UnsupportedEncodingException

open class AuthV4WebViewDialog {
    /**
     * Compared with the host of https URLs in schemeEvent and handleSignInAppleScheme. A match
     * ends the dialog with the "code" query value as its result.
     */
    internal val SIGN_IN_APPLE_REDIRECT_URI = "www.signin-redirect.example"

    /**
     * Stays 0 until onReceivedError stores the WebView's code. AuthV4Dialog.dismiss reads it to
     * choose between onWebViewFinish and onReceivedError, so once it is nonzero every later
     * dismissal is reported as an error.
     */
    internal var webViewErrorCode = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null

    /**
     * Created in createWebViewDialog. onPause and onResume stop and start it, and both do nothing
     * while it is null.
     */
    var dialogResizer: DialogResizer? = null
    /**
     * The result handed to onWebViewFinish. It holds the full URL for a configured scheme/host
     * match or a closing hive command, or the code value for the redirect host. It stays null when
     * the close button or back key ends the dialog without a match.
     */
    @JvmField
    internal var select: String? = null

    internal var activity: Activity
    internal lateinit var webView: HiveWebView
    internal lateinit var webViewDialog: AuthV4Dialog
    internal var progressBar: ProgressBar? = null
    /**
     * Replaced by the mirror URL when the load times out, so a later loadWebView or show uses the
     * mirror.
     */
    internal var url = ""
    internal var postData: String? = null
    internal var scheme: String? = null
    internal var host: String? = null
    /**
     * Read by createWebViewDialog. The constructor assigns it before that call, so the button
     * style follows the caller's choice.
     */
    internal var closeButtonType = CloseButtonType.TYPE_NORMAL
    internal var loadingText: String? = "Loading..."
    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null

    enum class CloseButtonType { TYPE_NONE, TYPE_NORMAL, TYPE_THEME, TYPE_SIGN_IN_APPLE }

    /**
     * Sets only activity and the loading text. webView and webViewDialog stay uninitialized
     * because createWebViewDialog is not called here.
     */
    constructor(activity: Activity) {
        this.activity = activity
        loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    /**
     * Fields are assigned before createWebViewDialog because that method reads activity and
     * closeButtonType. Only the dL logger receives postData; the dR logger gets just the URL.
     */
    constructor(activity: Activity, url: String, postData: String, scheme: String?, host: String?, buttonType: CloseButtonType, onPostWebViewListener: AuthV4WebViewDialogListener) {
        LoggerImpl.dL(AuthV4.TAG,"[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.dR(AuthV4.TAG,"[AuthV4WebViewDialog] \nurl : $url")
        this.activity = activity
        this.url = url
        // A blank body such as "  " is stored as "", so loadWebView falls back to a GET.
        this.postData = if (postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        this.closeButtonType = buttonType
        this.authV4WebViewDialogListener = onPostWebViewListener
        loadingText = Resource.getString("hive_useragree_dialog_loading")
        webViewDialog = createWebViewDialog(WebViewCallBack())

        // Only for the two IdP view URLs does the dialog hide the navigation bar. From API 19 the
        // sticky immersive flag lets bars that were swiped in hide themselves again.
        if(url == UrlManager.AuthV4.viewIdp || url == UrlManager.AuthV4.viewSelectIdp) {
            val uiOptions: Int = if (Build.VERSION.SDK_INT >= 19) {
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            } else {
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
            webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
            // Re-apply the hidden navigation options whenever the system bars come back
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
                    == 0
                ) {
                    webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
                }
            }
        }
    }

    /**
     * Called from createWebViewDialog with the WebViewCallBack. A chrome client is installed only
     * when one is passed; otherwise the WebView keeps its current one. JavaScript must stay on for
     * the javascript: picture callbacks in handleHiveScheme, and LOAD_NO_CACHE sends every load to
     * the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setWebViewSettings(webViewClient: HiveWebViewClient, chromeClient: WebChromeClient? = null) {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.setDomStorageEnabled(true)
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient
        chromeClient?.let { webView.webChromeClient = it }
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Uses a GET when postData is null or blank. Otherwise it POSTs through postUrlCI with the
     * body encoded by Kotlin's default UTF-8 toByteArray. Called by show and again by the timeout
     * handler after url switches to a mirror.
     */
    fun loadWebView() {
        if (null == postData || postData?.isBlank()!!) {
            webView.loadUrl(url)
        } else {
            try {
                webView.postUrlCI(url, postData?.toByteArray())
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    open fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        // The translucent fullscreen theme lets the dimmed backdrop set below show around the web
        // content.
        val dialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val newColor = ColorDrawable(Color.BLACK)
        // 255 × 0.8 = 204, so the backdrop is black at about 80% opacity.
        newColor.alpha = (255 * 0.8).toInt()
        dialog.window?.setBackgroundDrawable(newColor)
        dialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))
        dialogResizer = DialogResizer(dialog)
        // These casts throw ClassCastException if the layout's views under these ids are of other
        // types.
        webView = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        progressBar = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        val closeBtn = dialog.findViewById<View>(Resource.getViewId(activity, "hive_authv4_close_button")) as HiveAnimationButton
        // TYPE_NONE hides the button and TYPE_NORMAL gives it the dark up/down animation
        // drawables. TYPE_THEME and TYPE_SIGN_IN_APPLE keep whatever the layout defines.
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeBtn.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL -> {
                closeBtn.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
                closeBtn.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
                closeBtn.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
            }
            else -> {
            }
        }

        progressBar?.visibility = View.GONE
        // Dismissing here leaves select unchanged, so the listener receives its current value,
        // which is null unless a handler already set it.
        closeBtn.setOnClickedListener { dialog.dismiss() }
        setWebViewSettings(webViewClient)
        return dialog
    }

    /**
     * Guarded because the one-argument constructor never creates webViewDialog.
     */
    open fun dismiss() {
        if (::webViewDialog.isInitialized)
            webViewDialog.dismiss()
    }
    
    /**
     * Returns null for a null uri or a missing key, and returns blank values unchanged. Below API
     * 16 a '+' in a non-blank value is turned into a space, so "a+b" becomes "a b".
     */
    internal fun getQueryParameter(uri: Uri?, key: String): String? {
        var paramVal: String? = null
        uri?.apply {
            paramVal = getQueryParameter(key)
            paramVal?.let {
                if (false == paramVal?.isBlank()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        paramVal = paramVal!!.replace('+', ' ')
                    }
                }
            }
        }
        return paramVal
    }
    
    /**
     * Dispatches on the URI host and always returns true. The logout branch returns early because
     * its disconnect callback makes the close-or-redirect choice later.
     */
    internal fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(AuthV4.TAG,"[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.dR(AuthV4.TAG,"[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")

        var dismissDialog = false
        var redirection: String? = null
        when (uri.host) {
            "login" -> {
                var sessionKey: String? = null
                var uid: String? = null
                var memberSession: String? = null
                var profileName: String? = null
                var profileImage: String? = null
                // If reading the parameters throws before "close" is read, the dialog still
                // closes. An absent "close" parameter also defaults to true.
                dismissDialog = true
                try {
                    dismissDialog = uri.getBooleanQueryParameter("close", true)
                    sessionKey = getQueryParameter(uri, "sessionkey")
                    uid = getQueryParameter(uri, "uid")
                    getQueryParameter(uri, "did")
                    memberSession = getQueryParameter(uri, "member")
                    redirection = getQueryParameter(uri, "redirect")
                    profileName = getQueryParameter(uri, "profile_name")
                    profileImage = getQueryParameter(uri, "profile_img")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Session data is stored and written out only when a non-blank member session came
                // back. uid, session key and profile fields are then stored even if null.
                if (memberSession != null && !memberSession.isBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionKey)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profileName)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profileImage)
                    Property.INSTANCE.writeProperties()
                }
            }
            "logout" -> {
                // The disconnect completes asynchronously. Its callback repeats the close/redirect
                // decision with "close" defaulting to true, storing the URI in select before
                // dismissing.
                AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE,
                        object : AuthV4.AuthV4DisconnectListener {
                            override fun onAuthV4Disconnect(result: ResultAPI) {
                                var close = true
                                var redirect: String? = null
                                try {
                                    close = uri.getBooleanQueryParameter("close", true)
                                    redirect = getQueryParameter(uri, "redirect")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                if (close)
                                {
                                    select = uri.toString()
                                    webViewDialog.dismiss()
                                }
                                else
                                {
                                    redirect?.let { if (false == it.isBlank()) webView.loadUrl(it) }
                                }
                            }
                        })

                return true
            }
            "getpicture" -> {
                // Each parameter is read in its own try, so a bad value such as maxLongSize=abc
                // keeps 500 and the other values are still read. This branch leaves dismissDialog
                // false and redirection null, so the dialog stays open while the picker runs.
                var type: String? = "gallery"
                var maxLongSize = 500
                var fileType = "JPEG"
                var quality = 100
                try {
                    type = getQueryParameter(uri, "type")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    maxLongSize = Integer.parseInt(getQueryParameter(uri, "maxLongSize") ?: "500")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    fileType = getQueryParameter(uri, "outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    quality = Integer.parseInt(getQueryParameter(uri, "quality") ?: "100")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (type == "camera") {
                    HivePicture
                            .getPictureFromCamera(maxLongSize, fileType, quality, object : HivePicture.HivePictureResultListener {
                                override fun onHivePictureResult(result: ResultAPI,
                                                                 base64encodeString: String?) {
                                    // Hands the picture back to the page as a JavaScript call. It
                                    // passes the base64 string on success, or an empty string on
                                    // failure or a null result.
                                    webView.loadUrl("javascript:window['native'].getPictureCallback('" + (if (result.isSuccess) base64encodeString ?: "" else "") + "')")
                                }
                            })
                } else if (type == "gallery") {
                    HivePicture
                            .getPictureFromGallery(maxLongSize, fileType, quality,
                                    object : HivePicture.HivePictureResultListener {
                                        override fun onHivePictureResult(result: ResultAPI,
                                                                         base64encodeString: String?) {
                                            // Same callback as the camera path, with the gallery
                                            // result.
                                            webView.loadUrl("javascript:window['native'].getPictureCallback('" + (if (result.isSuccess) base64encodeString ?: "" else "") + "')")
                                        }
                                    })
                }
            }
            "close" -> dismissDialog = true
            "openbrowser" -> {
                try {
                    // Unlike login, "close" defaults to false here. If building or starting the
                    // intent throws, for example when no activity handles the URL, the dialog
                    // closes instead.
                    dismissDialog = uri.getBooleanQueryParameter("close", false)

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(getQueryParameter(uri, "url"))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dismissDialog = true;
                }
            }
            else -> {
                // Any unrecognized host closes the dialog with the whole URI as the result.
                dismissDialog = true
            }
        }

        // Shared tail for the non-logout branches: close, unknown hosts, failed openbrowser and
        // login with close true end the dialog with the URI in select. Otherwise only a non-blank
        // login redirect is loaded in place.
        if (dismissDialog)
        {
            select = uri.toString()
            webViewDialog.dismiss()
        }
        else
        {
            redirection?.let {
                if (false == it.isBlank()) {
                    LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $it")
                    LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
                    webView.loadUrl(it)
                }
            }
        }

        return true
    }
    
    /**
     * Acts only when the host equals the redirect constant. It then sets select to the code value,
     * which is null when the parameter is absent, and dismisses. It returns true for every host.
     */
    internal fun handleSignInAppleScheme(uri: Uri): Boolean {
        LoggerImpl.iL(AuthV4.TAG,"[AuthV4WebViewDialog] \nhandleSignInAppleScheme: $uri\n")
        LoggerImpl.iR(AuthV4.TAG,"[AuthV4WebViewDialog] \nhandleSignInAppleScheme: ${uri.toString().length}\n")

        uri.host?.let {
            if (SIGN_IN_APPLE_REDIRECT_URI == it)
            {
                var code: String? = ""
                try {
                    code = getQueryParameter(uri, "code")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    getQueryParameter(uri, "error")
                    getQueryParameter(uri, "state")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                select = code
                dismiss()
            }
        }

        return true
    }


    /**
     * Walks back through WebView history first. When none is left it hides the spinner, stops any
     * load and returns false so AuthV4Dialog.onBackPressed runs the default dismissal.
     */
    internal open fun internalBackPressed(): Boolean {
        if (webView!!.canGoBack()) {
            webView!!.goBack()
            return true
        }

        if (progressBar != null) {
            progressBar!!.visibility = View.GONE
        }
        if (webView!!.isShown) {
            webView!!.stopLoading()
        }

        return false
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Cleared by onPageFinished, onReceivedError or the first timeout message, and nothing
         * here sets it back to true. As a result the mirror fallback can run at most once per
         * client.
         */
        var webViewTimeoutFlag = true
        // Falls back to the mirror URL when the page has not finished loading in time
        private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 0 && webViewTimeoutFlag) {
                    webViewTimeoutFlag = false
                    progressBar?.visibility = View.GONE
                    // When no mirror exists, only the spinner is hidden and the original load goes
                    // on.
                    val url2 = UrlManager.getMirrorUrl(url)
                    if (url2 != null) {
                        url = url2
                        LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: $url")
                        LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")
                        if (Configuration.useLog) {
                            Android.runOnMainThread {
                                Toast.makeText(Configuration.context,
                                        "[AuthV4WebView] Mirror Url: $url2", Toast.LENGTH_LONG).show()
                            }
                        }

                        loadWebView()
                    }
                }
                super.handleMessage(msg)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG,"[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE

            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG,"[AuthV4WebViewDialog] \nonPageStarted: $url\n")
            progressBar?.visibility = View.VISIBLE
            // Each page start schedules message 0 after the configured timeout, for example 30 s
            // becomes 30000 ms. If the page finished first, the flag is already cleared and the
            // late message does nothing.
            timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.getHttpConnectTimeout() * 1000L)

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Stores the error before dismissing, so AuthV4Dialog.dismiss reports onReceivedError
         * rather than onWebViewFinish.
         */
        override fun onReceivedError(view: WebView,
            errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w(AuthV4.TAG,"[AuthV4WebViewDialog] \nonReceivedError(Old?): $errorCode$description\n")

            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            webViewDialog.dismiss()
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * Checks in order: an exact match on the configured scheme and host, then hive/c2shub
         * commands, then the https redirect host. Anything else, including a handler that throws,
         * falls through to the superclass.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme) : Boolean {
            LoggerImpl.i(AuthV4.TAG,"[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            try {
                if (this@AuthV4WebViewDialog.scheme == scheme.scheme && this@AuthV4WebViewDialog.host == scheme.host) {
                    this@AuthV4WebViewDialog.select = scheme.url
                    webViewDialog.dismiss()
                    return true
                } else if ("hive" == scheme.scheme || "c2shub" == scheme.scheme) {
                    return handleHiveScheme(Uri.parse(scheme.url))
                } else if ("https" == scheme.scheme) {
                    if (SIGN_IN_APPLE_REDIRECT_URI == scheme.host) {
                        return handleSignInAppleScheme(Uri.parse(scheme.url))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Dialog subclass whose dismissal hands the outcome to the listener and whose back key first
     * navigates WebView history.
     */
    inner class AuthV4Dialog : Dialog {

        constructor(context: Context) : super(context) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        constructor(context: Context, themeResId: Int) : super(context, themeResId) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        /**
         * The listener call is posted, so it runs after super.dismiss has finished. The listener
         * is then set to null, which means repeated dismiss calls report only once.
         */
        override fun dismiss() {
            progressBar?.visibility = View.GONE
            if (::webView.isInitialized && webView.isShown) {
                webView.stopLoading()
            }

            val handler = Handler(Looper.getMainLooper())
            handler.post {
                authV4WebViewDialogListener?.let {
                    LoggerImpl.d(AuthV4.TAG,"[AuthV4WebViewDialog] Code check :::: $webViewErrorCode\n")
                    if (webViewErrorCode == 0) {
                        it.onWebViewFinish(select)
                    } else {
                        it.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl)
                    }
                    authV4WebViewDialogListener = null
                }
            }
            super.dismiss()
        }

        override fun onBackPressed() {
            if (!internalBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    fun onPause() {
        dialogResizer?.stop()
    }

    fun onResume() {
        dialogResizer?.start()
    }

    interface AuthV4WebViewDialogListener {
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
        fun onWebViewFinish(scheme: String?)
    }

    /**
     * Reports false until webViewDialog exists, then mirrors the dialog's own showing state.
     */
    open var isShowing: Boolean = false
        get() = if (::webViewDialog.isInitialized) webViewDialog.isShowing else false
        internal set

    /**
     * Loads the page on every call, even when the dialog is already visible. The display itself is
     * posted to the main looper.
     */
    open fun show() {
        LoggerImpl.d(AuthV4.TAG,"[AuthV4WebViewDialog] show")
        loadWebView()
        if (!webViewDialog.isShowing) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                webViewDialog.show()
            }
        }
    }
}
