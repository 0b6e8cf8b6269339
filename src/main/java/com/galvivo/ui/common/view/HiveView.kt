/*
 * Provides the base for web-backed views: a FrameLayout that owns a HiveWebView and runs a fixed
 * setup sequence. initialize first lets the subclass build its layout in onCreateView, and that
 * method must set webView. Only then does onCreateWebView apply the clients, the settings and a
 * JavaScript bridge, and onLoadWebView start the page. The back and forward helpers turn the
 * WebView history into a step count that jumps over bundled error pages.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout

import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient

abstract class HiveView(val activity: Activity) : FrameLayout(activity) {
    private val TAG = HiveView::class.java.simpleName

    lateinit var mRoot: HiveView
    lateinit var webView: HiveWebView

    /**
     * Returns the negative step for goBackOrForward that lands on the nearest earlier entry that
     * is not an error page, or 0 when no such step is possible. Example: at index 3, with entries
     * 2 and 1 being error pages and entry 0 a normal page, the loop lowers the step from -1 to -3.
     * At index 0, or when every earlier entry is an error page, canGoBackOrForward rejects the
     * step and 0 is returned.
     */
    protected fun getBackUrlIndex(): Int {
        with(webView.copyBackForwardList()) {
            var index = currentIndex - 1
            var backIndex = -1

            // Step back one more entry for each consecutive error page
            if (index >= 0) {
                do {
                    val backUrl = getItemAtIndex(index--).url
                    val isErrorUrl = backUrl.contains("hive_error_embed.html")
                    if (isErrorUrl) backIndex--
                } while (isErrorUrl && index >= 0)
            }

            backIndex = if (webView.canGoBackOrForward(backIndex)) backIndex else 0

            return backIndex
        }

    }

    /**
     * Mirrors getBackUrlIndex by returning a positive step past consecutive error pages ahead, or
     * 0 when that step is not possible. Example: at index 0 of three entries, with entry 1 an
     * error page, the step becomes 2 and lands on entry 2.
     */
    protected fun getForwardUrlIndex(): Int {
        with(webView.copyBackForwardList()) {
            if (this == null) return 0

            var index = currentIndex + 1
            var forwardIndex = 1
            val max = size

            // Step forward one more entry for each consecutive error page
            if (index < max) {
                do {
                    val backUrl = getItemAtIndex(index++).url
                    val isErrorUrl = backUrl.contains("hive_error_embed.html")
                    if (isErrorUrl) forwardIndex++
                } while (isErrorUrl && index < max)
            }

            forwardIndex = if (webView.canGoBackOrForward(forwardIndex)) forwardIndex else 0

            return forwardIndex
        }
    }

    fun initialize(activity: Activity, url: String? = null, postData: String? = null, webViewClient: HiveWebViewClient? = null, webChromeClient: WebChromeClient? = null) {
        // The subclass must assign webView here; if it does not, no client, setting or load is
        // applied.
        onCreateView(activity)

        if (::webView.isInitialized) {
            Logger.d(TAG, "onCreateWebView")
            onCreateWebView(webViewClient, webChromeClient)
            onLoadWebView(url, postData)
        } else {
            Logger.d(TAG, "Not onCreateWebView. ")
        }
    }

    /**
     * HiveView의 layout 구성.
     */
    abstract fun onCreateView(activity: Activity)

    @SuppressLint("SetJavaScriptEnabled")
    open fun onCreateWebView(webViewClient: HiveWebViewClient?, webChromeClient: WebChromeClient?) {
        // Null clients are skipped, which leaves whatever client the web view already had.
        if (webViewClient != null) webView.setWebViewClient(webViewClient)
        if (webChromeClient != null) webView.setWebChromeClient(webChromeClient)

        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = Charsets.UTF_8.name()
        // Cached copies are used even when they have expired, and the network is used only on a
        // cache miss.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Page scripts see this object as the global Android. Bridge methods run off the UI
        // thread, so both retry overloads post the reload to it, and the JSON argument is only
        // logged.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun retry() {
                Log.d("JS", "retry no params")
                (activity).runOnUiThread {
                    webView.reload()
                }
            }

            @JavascriptInterface
            fun retry(json: String) {
                Log.d("JS", "retry with params: $json")
                (activity).runOnUiThread {
                    webView.reload()
                }
            }
        }, "Android")
    }

    open fun onLoadWebView(url: String?, postData: String?) {
        // Nothing is loaded for a null or empty url. A non-empty postData is sent as a UTF-8 POST
        // body; otherwise a plain GET is issued.
        if (!url.isNullOrEmpty()) {
            if (!postData.isNullOrEmpty()) {
                webView.postUrl(url, postData.toByteArray())
            } else {
                webView.loadUrl(url)
            }
        }
    }
}
