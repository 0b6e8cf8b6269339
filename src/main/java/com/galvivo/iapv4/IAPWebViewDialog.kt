/*
 * Shows a full-screen dialog with a web view for a payment page or a store page, and hands a
 * result string to the listener when the dialog closes. The init block builds the web view and the
 * dialog content for the action type. show() then loads the URL (GET or POST) or bundled local
 * HTML, and displays the dialog. WebViewCallBack follows each page load: a 10-second check and
 * main-frame errors replace payment pages with the local HTML, and custom schemes are consumed,
 * passed to payment handlers or ignored. Closing the dialog clears pending checks, delivers the
 * recorded scheme URL and finishes the host activity.
 */
package com.galvivo.iapv4

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.alipay.sdk.app.PayTask
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

internal class IAPWebViewDialog @SuppressLint("SetJavaScriptEnabled")
/**
 * listener receives the URL of the result scheme recorded by schemeEvent, or null when the dialog
 * closes without one.
 */
constructor(val activity: Activity, val actionType: ACTION_TYPE, val url: String, val postString: String, val listener: (String?) -> Unit) {

    enum class ACTION_TYPE {
        ACTION_PAYMENT,
        ACTION_LEBISTORE
    }

    /**
     * Answer of a page that reports data or an error rather than a result scheme.
     */
    interface Callback {
        fun onComplete(data: String?)
        fun onException(resultCode: Int, msg: String?)
    }

    /**
     * Inner IAPDialog needs this outer instance, so it is built here and filled with content by
     * the init block at the end of the class.
     */
    internal val iapDialog:IAPDialog = IAPDialog(activity,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    internal lateinit var mWebView: HiveWebView

    /**
     * Holds only the page-load timeout checks; every page start and every dismissal removes all of
     * its pending messages.
     */
    internal val mHandler = Handler(activity.mainLooper)

    /**
     * Resource.getString can yield null, so the literal text is the fallback shown in the progress
     * dialog.
     */
    internal val loadingText = Resource.getString("hive_useragree_dialog_loading") ?: "Loading..."

    internal var mBackButton: ImageView? = null
    internal var mCloseButton: ImageView? = null
    private var scheme: String? = null

    /**
     * Payment dialogs set this to false in init, so the back key can only walk web history and
     * cannot close them.
     */
    internal var isCancelable = true

    /**
     * Canvas needs a mutable bitmap, so immutable input is first copied. DST_IN with a color whose
     * alpha is the low byte of opacity scales each pixel's alpha by alpha/255. For example,
     * opacity 128 roughly halves it, and opacity 300 masks to 44.
     */
    private fun adjustOpacity(bitmap: Bitmap, opacity: Int): Bitmap {
        var bitmap = bitmap
        if (!bitmap.isMutable)
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        val alpha = opacity and 0xFF
        Canvas(bitmap).drawColor(alpha shl 24, PorterDuff.Mode.DST_IN)
        return bitmap
    }

    private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        // A mutable input is changed in place and returned, so the caller's bitmap is altered.
        // Only an immutable one is copied.
        val temp = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)

        val width = bitmap.width
        val height = bitmap.height
        var pixel: Int
        var alpha: Int
        var r: Int
        var g: Int
        var b: Int
        var couleur: Int

        for (x in 0 until width) {
            for (y in 0 until height) {
                pixel = temp.getPixel(x, y)

                alpha = Color.alpha(pixel)
                r = Color.red(pixel)
                g = Color.green(pixel)
                b = Color.blue(pixel)

                // Weighted grey level of the pixel. For r=g=b=200 it is 59.98+117.4+22.8 ≈ 200.
                couleur = (0.2999 * r + 0.587 * g + 0.114 * b).toInt()

                // Hard threshold: 200 becomes white (255), while a level of 128 or less becomes
                // black.
                if (couleur > 128)
                    couleur = 255
                else
                    couleur = 0

                // Raises alpha so faint pixels become nearly opaque: alpha 30 becomes 230, and
                // alpha 100 would be 300 and is capped at 255 below.
                alpha += 200

                if (alpha > 255)
                    alpha = 255

                temp.setPixel(x, y, Color.argb(alpha, couleur, couleur, couleur))
            }
        }
        return temp
    }

    /**
     * Vertical layout with a button row on top and the web view filling the rest. Both buttons
     * have MATCH_PARENT width and weight 1, so they split the row evenly.
     */
    private fun createBaseView(context: Context, webView: WebView, backImg: Bitmap, closeImg: Bitmap): View {
        // 전체
        val rootLinearLayout = LinearLayout(context)

        rootLinearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootLinearLayout.orientation = LinearLayout.VERTICAL
        rootLinearLayout.gravity = Gravity.TOP

        // 버튼레이아웃
        val buttonLinearLayout = LinearLayout(context)

        buttonLinearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonLinearLayout.orientation = LinearLayout.HORIZONTAL
        buttonLinearLayout.gravity = Gravity.CENTER

        // 백버튼
        val back = ImageView(context)
        back.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        back.setImageBitmap(backImg)
        // Does nothing when there is no history. onPageFinished also disables and greys this
        // button in that case.
        back.setTouchEffect {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        // Kept in a field so onPageFinished can switch it on and off as history changes.
        mBackButton = back

        // 닫기버튼
        val close = ImageView(context)
        close.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        close.setImageBitmap(closeImg)
        close.setTouchEffect {
            // Goes through IAPDialog.dismiss, so the listener fires and the dismiss listener then
            // finishes the activity.
            iapDialog.dismiss()
        }

        mCloseButton = close

        buttonLinearLayout.addView(mBackButton)
        buttonLinearLayout.addView(mCloseButton)

        rootLinearLayout.addView(buttonLinearLayout)
        rootLinearLayout.addView(webView)
        return rootLinearLayout
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): HiveWebView {
        val webView = HiveWebView(activity)
        webView.requestOptions.supportHiveTheme = false

        webView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.setInitialScale(0)
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = WebViewCallBack()

        val setting = webView.settings
        setting.builtInZoomControls = true
        setting.javaScriptEnabled = true

        // LOAD_NO_CACHE applies only on API 19 and above.
        if (18 < Build.VERSION.SDK_INT) {
            setting.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Replaces the page's alert with a native dialog that cannot be cancelled. Only OK
            // calls result.confirm(), which releases the page script waiting on the alert.
            // Returning true tells WebView the alert was handled.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(activity)
                        .setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                return true
            }
        }

        return webView
    }

    fun dismiss() {
        iapDialog.dismiss()
    }

    fun show() {
        // Only payment dialogs with a blank URL use the bundled HTML; a store dialog with a blank
        // URL still goes to the URL branch.
        if ((url.isBlank()) && actionType == ACTION_TYPE.ACTION_PAYMENT) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview local loadData")
            var data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
            if (Build.VERSION.SDK_INT < 16) {
                // Below API 16 the data is escaped so that '%' characters are not read as
                // percent-escapes, and the MIME type below leaves out the charset.
                data = data.replace("%".toRegex(), "&#37;")
            }
            mWebView.loadData(
                    data,
                    if (Build.VERSION.SDK_INT >= 16) "text/html;charset=UTF-8" else "text/html",
                    "UTF-8")

        } else {
            // An empty body means a plain GET; otherwise the body string is sent as POST bytes.
            if (postString.isNullOrBlank()) {
                LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: $url")
                mWebView.loadUrlCI(url)
            } else {
                var byteArray: ByteArray? = null
                try {
                    byteArray = postString.toByteArray()
                } catch (e: UnsupportedEncodingException) {
                    LoggerImpl.w("[HiveIAP] IAPWebViewDialog showWebView error: $e")
                }
                LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview postUrl: $url, postData: $postString")
                mWebView.postUrlCI(url, byteArray)
            }
        }

        // The web view load above runs on the calling thread, but showing the dialog is put on the
        // UI thread.
        activity.runOnUiThread {
            iapDialog.show()
        }
    }

    inner class IAPDialog(context:Context, themeResId:Int): Dialog(context, themeResId) {

        override fun dismiss() {
            // Removing the pending timeout check stops it from loading local HTML into a web view
            // that is closing.
            mHandler.removeCallbacksAndMessages(null)
            // Reads scheme at this point, so a URL recorded by schemeEvent just before the call is
            // delivered. Dialog.cancel, used by the back key, also ends up here.
            activity.runOnUiThread {
                listener(scheme)
            }

            super.dismiss()
        }

        /**
         * The back key first walks the web history and only then closes the dialog, if it is
         * cancelable.
         */
        override fun onBackPressed() {
            if (mWebView.canGoBack())
                mWebView.goBack()
            else {
                if (isCancelable)
                    super.onBackPressed()
            }
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)

            if (hasFocus) {
                // Runs every time the window regains focus, so the listener is set again after
                // other windows have covered the dialog.
                Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
            }
        }
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * True from page start until page finish. The timeout check reads it, so a finished page
         * turns an old check into a no-op.
         */
        var webViewTimeoutFlag = false
        /**
         * One progress dialog per client, shown on each page start and dismissed on finish; the
         * user can cancel it.
         */
        val webProgressDialog = ProgressDialog(activity)

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: $url")
            webViewTimeoutFlag = false
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }

            // 뒤로 갈 페이지 유무에 따라 백버튼 활성화 상태를 바꾼다.
            if (mWebView.canGoBack()) {
                // mBackButton exists only in the store layout, so for payment dialogs both
                // branches do nothing.
                if (null != mBackButton) {
                    mBackButton?.isEnabled = true
                    mBackButton?.drawable?.clearColorFilter()
                }
            } else {
                if (null != mBackButton) {
                    mBackButton?.isEnabled = false
                    // The grey filter shows that the button is disabled while there is no page to
                    // go back to.
                    mBackButton?.drawable?.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : $url")

            webViewTimeoutFlag = true

            // Each started page replaces any pending check with its own 10-second
            // (1000 * 10 = 10000 ms) check. If the payment page has not finished by then, the
            // bundled local HTML is loaded instead. Loading that HTML starts a page too, so the
            // check is armed again.
            mHandler.removeCallbacksAndMessages(null)
            mHandler.postDelayed({
                if (webViewTimeoutFlag && actionType == ACTION_TYPE.ACTION_PAYMENT) {
                    var data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                    if (Build.VERSION.SDK_INT < 16) {
                        data = data.replace("%".toRegex(), "&#37;")
                    }
                    mWebView.loadData(
                            data,
                            if (Build.VERSION.SDK_INT >= 16) "text/html;charset=UTF-8" else "text/html",
                            "UTF-8")
                }
            }, 1000 * 10)

            webProgressDialog.setMessage(loadingText)
            webProgressDialog.setCancelable(true)
            activity.runOnUiThread {
                webProgressDialog.show()
            }

            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog (Deprecated) onReceivedError errorCode: $errorCode, $description, failingUrl: $failingUrl")
            // This older callback covers payment pages the same way as the main-frame case below,
            // by loading the local HTML into the failing web view.
            if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                var data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                if (Build.VERSION.SDK_INT < 16) {
                    data = data.replace("%".toRegex(), "&#37;")
                }
                webView.loadData(
                        data,
                        if (Build.VERSION.SDK_INT >= 16) "text/html;charset=UTF-8" else "text/html",
                        "UTF-8")
            } else {
                super.onReceivedError(webView, errorCode, description, failingUrl)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(webView: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of sub-resources such as images go to the default handling, so only a
            // failed page replaces the payment view.
            if (request.isForMainFrame) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog onReceivedError errorCode: ${error.errorCode}, ${error.description}, failingUrl: ${request.url}")

                if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                    var data = IAPWardCatalog.getShowPaymentLocalHTMLSource(activity)
                    if (Build.VERSION.SDK_INT < 16) {
                        data = data.replace("%".toRegex(), "&#37;")
                    }
                    webView.loadData(
                            data,
                            if (Build.VERSION.SDK_INT >= 16) "text/html;charset=UTF-8" else "text/html",
                            "UTF-8")
                } else {
                    super.onReceivedError(webView, request, error)
                }
            } else {
                super.onReceivedError(webView, request, error)
            }

        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(webView: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // HTTP error statuses are only logged; the page that returned them stays on screen.
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
            super.onReceivedHttpError(webView, request, errorResponse)
        }

        /**
         * Returning true consumes the URL. Checks run in order: result scheme, purchase request,
         * ignore list, then Alipay interception. Any exception is logged and the URL is left to
         * the web view by returning false.
         */
        override fun schemeEvent(webView: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent url : $scheme")

            try {
                if ("c2s" == scheme.scheme && "marketSelectResult" == scheme.host) {
                    this@IAPWebViewDialog.scheme = scheme.url
                    iapDialog.dismiss()
                    return true
                }

                if ("gcp" == scheme.scheme && "purchaseRequest" == scheme.host) {
                    LebiOnWXPay.purchaseLebiOnWechat(activity,
                            Uri.parse(scheme.url),
                            object : LebiOnWXPay.OnWXPayListener {
                                override fun onPurchaseSuccess(data: JSONObject?) {
                                    sendResults(data)

                                }

                                override fun onPurchaseCancel(data: JSONObject?) {
                                    sendResults(data)
                                }

                                override fun onPurchaseFail(data: JSONObject?) {
                                    sendResults(data)
                                }

                                // Success, cancel and failure all post the same form. getString
                                // throws for a missing appId, orderId or isSvc, and the catch then
                                // skips the post, while a missing errCode becomes an empty value.
                                fun sendResults(data: JSONObject?) {
                                    try {
                                        if (null == data) {
                                            throw JSONException("json data is null")
                                        }
                                        val postData = "wid=${data.getString("appId")}&orderid=${data.getString("orderId")}&isSvc=${data.getString("isSvc")}&errCode=${data.optString("errCode")}"
                                        val lebiUri = Uri.parse(UrlManager.LebiWeb.charge)
                                        // Keeps only the scheme and host of the charge URL; its
                                        // port and path are replaced by the fixed callback path.
                                        val postUrl = "${lebiUri.scheme}://${lebiUri.host}/cn/cash/wechatpay/callBack.jsp"

                                        try {
                                            webView.postUrl(postUrl, postData.toByteArray())
                                        } catch (e: UnsupportedEncodingException) {
                                            e.printStackTrace()
                                        }

                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            })

                    return true
                }


                // 해당 url을 무시한다.
                if (LebiStore.lebiBlackListUrl != null) {

                    val blackListUrlArray = LebiStore.lebiBlackListUrl

                    // A simple substring match: any listed fragment anywhere in the URL makes it
                    // consumed and ignored.
                    for (blackUrl in blackListUrlArray!!) {
                        if (scheme.url.contains(blackUrl))
                            return true
                    }

                }


                // Alipay SDK 가 있으면 인터셉트
                if (findClassForName("com.alipay.sdk.app.PayTask")) {
                    // payInterceptorWithUrl reports whether the SDK took the URL. When its result
                    // carries a return URL, that URL is loaded on the UI thread.
                    val isIntercepted = PayTask(activity).payInterceptorWithUrl(scheme.url, true) { result ->
                        val returnUrl = result.returnUrl
                        LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted return url : ${returnUrl}, resultCode : ${result.resultCode}")
                        LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted override url : ${scheme.url}")
                        if (!returnUrl.isNullOrEmpty()) {
                            activity.runOnUiThread {
                                webView.loadUrl(returnUrl)
                            }
                        }
                    }
                    LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted: $isIntercepted")

                    return isIntercepted
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog url scheme error: $e")
            }
            return false
        }

        /**
         * Returns false when Class.forName throws, so the Alipay branch is skipped.
         */
        private fun findClassForName(clazz: String): Boolean {
            return try {
                Class.forName(clazz)
                true
            } catch (e: Exception) {
                false
            }

        }
    }

    /**
     * Placed after all property initializers, so iapDialog and mHandler already exist here. Each
     * action type assigns mWebView before show() uses it.
     */
    init {
        when(actionType) {
            ACTION_TYPE.ACTION_PAYMENT -> {
                isCancelable = false
                mWebView = createWebView()
                iapDialog.setContentView(mWebView)
            }
            ACTION_TYPE.ACTION_LEBISTORE -> {
                isCancelable = true
                mWebView = createWebView()
                // The platform rewind icon serves as the back image, and the close icon is turned
                // into black and white before use.
                val rightBitmap = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_media_rew)
                val closeBitmap = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel)
                val newCloseBitmap = convertBlackNWhite(closeBitmap)
                iapDialog.setContentView(createBaseView(activity, mWebView, rightBitmap, newCloseBitmap))
            }
            else -> {
                iapDialog.dismiss()
            }
        }

        // Every dismissal finishes the host activity as well, after IAPDialog.dismiss has handed
        // the listener its call.
        iapDialog.setOnDismissListener {
            activity.finish()
        }
    }
}
