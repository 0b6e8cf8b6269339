/*
 * Shows a full-screen dialog with a web view that opens the customer center inquiry page by
 * posting a JSON body of account, language, theme and optional anchor or chatbot data. Showing the
 * dialog starts that POST. The nested web view client handles custom c2shub links to pick a
 * picture or open a browser, passes other non-web schemes to outside apps, and lets http and https
 * pages load in place. Picture results go back to the page through a JavaScript callback. Each
 * dismissal reports a cancel result to the optional listener.
 */
package com.galvivo.social

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.widget.ContentLoadingProgressBar

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.service.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.userengagement.UserEngagementEvent

import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONObject

/**
 * The views are lateinit fields bound in onCreate. The show listener and the back key use them, so
 * the dialog must be created before they run.
 */
internal class AuthV4SocialDialog : Dialog {
    enum class DialogType(val value: String) {
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot")
    }

    interface DismissListener {
        fun onDismiss(result: ResultAPI)
    }

    private val TAG = AuthV4SocialDialog::class.java.simpleName
    private lateinit var webView: HiveWebView
    private lateinit var closeButton: HiveAnimationButton
    private lateinit var progressBar: ContentLoadingProgressBar
    private val activity: Activity
    private val listener: DismissListener?

    private val type: DialogType
    /**
     * Overwritten in onCreate with the activity's current request. Page loads that leave a chatbot
     * page restore this value.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    /**
     * Non-null only when the CHATBOT constructor supplied extra info. An empty string is still
     * non-null, so a chatbot entry is still added to the POST body.
     */
    private var chatbotJsonString: String? = null

    constructor(activity: Activity, type: DialogType, listener: DismissListener?) : super(activity, android.R.style.Theme_Black_NoTitleBar) {
        this.activity = activity
        this.type = type
        this.listener = listener

        // The show listener runs after onCreate, so the web view exists by the time loadUrlCI
        // posts to it. All three types load the same URL. They differ only in the body fields that
        // loadUrlCI adds.
        setOnShowListener {
            when (this.type) {
                DialogType.INQUIRY,
                DialogType.MYINQUIRY,
                DialogType.CHATBOT -> loadUrlCI(UrlManager.CustomerCenter.inquiry)
            }
        }
    }

    constructor(activity: Activity, type: DialogType, additionalInfo: String, listener: DismissListener?) : this(activity, type, listener) {
        // Extra info for other types is dropped, which leaves the chatbot entry out of the
        // request.
        if(type == DialogType.CHATBOT){
            this.chatbotJsonString = additionalInfo
        }
    }

    inner class AuthV4SocialWebViewClient : HiveWebViewClient() {
        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)

            return Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build()
                .toString()
        }

        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.d(TAG, "handleGetPictureScheme [$params]")

            // The query values come from schemeEvent as strings. The optInt calls read numeric
            // strings as numbers and fall back to the defaults otherwise. Any type other than
            // "camera" or "gallery" does nothing.
            val type = params.optString("type", "gallery")
            val maxLongSide = params.optInt("maxLongSize", 500)
            val outputFileType = params.optString("outputFileType", "JPEG")
            val quality = params.optInt("quality", 100)

            if (type == "camera") {
                HivePicture.getPictureFromCamera(maxLongSide, outputFileType, quality, object : HivePicture.HivePictureResultListener{
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        // Sends the base64 text only when it is non-null and the result succeeded,
                        // and sends '' otherwise, so the page callback always receives a string.
                        // The call goes through loadUrl, which posts to the web view's thread.
                        loadUrl("javascript:window['native'].getPictureCallback('${if (base64encodeString != null) if (result.isSuccess) base64encodeString else "" else ""}')")
                    }
                })
            }
            else if (type == "gallery") {
                HivePicture.getPictureFromGallery(maxLongSide, outputFileType, quality, object : HivePicture.HivePictureResultListener{
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        loadUrl("javascript:window['native'].getPictureCallback('${if (base64encodeString != null) if (result.isSuccess) base64encodeString else "" else ""}')")
                    }
                })
            }
        }

        private fun handleOpenBrowserScheme(params: JSONObject) {
            LoggerImpl.d(TAG, "handleOpenBrowserScheme [$params]")

            // A missing "url" gives an empty string. If no activity can handle the intent, only a
            // toast results.
            val url = params.optString("url")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }

        /**
         * Returning true means the link was consumed here. Returning false lets the web view load
         * it. Any exception thrown during parsing or dispatch also returns false.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")
                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                val query = uri.encodedQuery

                LoggerImpl.d("schemeEvent uriScheme = $uriScheme, query = $query")

                val params = JSONObject()
                if (!query.isNullOrBlank()) {
                    // Splits "type=camera&quality=80" into {"type":"camera","quality":"80"}. Each
                    // part splits at its first '=' only, so values may contain '='. Parts without
                    // '=' are skipped. Keys and values are URL-decoded.
                    val parts = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (part in parts) {
                        val pair = part.split("=".toRegex(), 2).toTypedArray()
                        if (pair.size == 2) {
                            params.put(Uri.decode(pair[0]), Uri.decode(pair[1]))
                        }
                    }
                }

                when (uriScheme) {
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""

                        LoggerImpl.d("schemeEvent host = $host, path = $path")

                        when {
                            // Only these two hosts return early. Any other c2shub host falls
                            // through to the generic external intent below.
                            host == "getpicture" -> {
                                handleGetPictureScheme(params)
                                return true
                            }

                            host == "openbrowser" -> {
                                handleOpenBrowserScheme(params)
                                return true
                            }

                            else -> {/* NOTHING TO DO */ }
                        }
                    }
                    "http", "https" -> {
                        // webview 에서 처리
                        return false
                    }
                    else -> {/* NOTHING TO DO */ }
                }

                try {
                    // Reached for c2shub links with an unknown host and for every non-web scheme.
                    // If no app handles the link, a toast is shown and the link is still reported
                    // as consumed.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }

                return true
            }catch (e : Exception){
                return false
            }
        }

        /**
         * Only the legacy error callback below routes here to show a toast. The newer
         * request-based overload just defers to the base class.
         */
        private fun onReceivedError(errorCode: Int?, description: String?) {
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onReceivedError error(${errorCode}):${description}}")
            showToast("Error : $description")
        }

        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            onReceivedError(errorCode, description)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageStarted url = $url")
            // Hidden again in onPageFinished, so each navigation shows the bar while it loads.
            progressBar.show()

            val removeParamsUrl = getUrlWithoutParameters(url)

            // Chatbot pages are locked to portrait; leaving them restores the original orientation
            if (removeParamsUrl.contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.requestedOrientation = originOrientation
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }
    }

    internal fun loadUrl(url : String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        // Posting moves the load onto the web view's thread. The picture callbacks that use this
        // may run elsewhere.
        webView.post { webView.loadUrl(url) }
    }

    private fun loadUrlCI(url : String) {
        LoggerImpl.d(TAG, "loadUrlCI() url = $url")
        webView.post {
            val params = JSONObject()
            params.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            params.put(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
            // The cookie field is an object built from HiveGraph.defaultData, so that value must
            // be valid JSON text.
            params.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))
            params.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            params.put(HiveKeys.KEY_hive_theme, ConfigurationImpl.getHiveTheme().value.lowercase(Locale.US))
            if(type == DialogType.MYINQUIRY) {
                params.put(HiveKeys.KEY_anchor, "INQUIRIES")
            }
            this.chatbotJsonString?.let {
                val chatbotParam = JSONObject()
                chatbotParam.put(HiveKeys.KEY_action, "click_chatbot")
                // An empty string is passed through as-is. Any other text must parse as a JSON
                // object, and the result is stored in the body as a serialized string rather than
                // a nested object.
                if(it.isEmpty()){
                    chatbotParam.put(HiveKeys.KEY_param, it)
                }
                else{
                    chatbotParam.put(HiveKeys.KEY_param, JSONObject(chatbotJsonString))
                }

                params.put(HiveKeys.KEY_chatbot, chatbotParam.toString())
            }
            UserEngagementEvent.appendQueryParameters(params)

            // The whole body is UTF-8 JSON bytes sent as the POST payload, so the page receives it
            // as the request body and not as URL parameters.
            val postData = params.toString().toByteArray(StandardCharsets.UTF_8)
            webView.postUrlCI(url, postData)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateView() {
        closeButton = findViewById(R.id.closeButton)!!
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        progressBar = findViewById(R.id.progressBar)!!

        // Starts hidden. onPageStarted shows it.
        progressBar.hide()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun onCreateWebView() {
        webView = findViewById(R.id.webView)!!

        webView.webViewClient = AuthV4SocialWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            @SuppressLint("LogNotTimber")
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)

                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")

                // Returning true marks the console message as handled after it is logged.
                return true
            }
        }

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "UTF-8"

        // Disables the cache, so each load, including the POST, goes to the network.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    private fun showToast(message: String?) {
        // Null or blank messages are ignored. runOnUiThread allows calls from background
        // callbacks.
        if (!message.isNullOrBlank()) {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun dismiss() {
        LoggerImpl.d(TAG, "dismiss()")

        // Dismiss can run before onCreate has bound the web view, so the isInitialized check
        // avoids touching an unset lateinit field.
        if (!this::webView.isInitialized) {
            // NOTHING TO DO
        } else {
            webView.stopLoading()
        }

        // The listener always gets a CANCELED SocialHIVESocialDialogClosed result, whether the
        // close button, the back key or a caller closed the dialog. The listener call and the base
        // dismiss both run later on the main looper.
        Handler(Looper.getMainLooper()).post {
            listener?.onDismiss(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"))
            super.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hive_authv4_social_dialog)

        // Captured before any page loads, so the value restored after leaving chatbot pages is the
        // activity's original request.
        originOrientation = activity.requestedOrientation

        onCreateView()
        onCreateWebView()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back steps one entry through the web view's history. When there is none, it
                // closes the dialog. The key is consumed either way.
                if (webView.canGoBackOrForward(-1)) {
                    webView.goBackOrForward(-1)
                } else {
                    dismiss()
                }
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }
}
