/*
 * Shows a web page full-screen inside the hosting activity, with a spinner and an animated close
 * button on top. The page address, the optional POST body and the optional client delegates come
 * from HiveFullscreenViewData. Construction passes them to the base class's initialize, which
 * inflates the layout, attaches the two private clients below and starts the load. Those clients
 * drive the progress bar and replace a failed main page with a bundled error page. They also
 * forward scheme and file-chooser events to the supplied delegates, and fall back to the default
 * handling when none is given.
 */
package com.galvivo.ui.common.view

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.annotation.RequiresApi

import com.prilerex.hivecore.Configuration
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.view.HiveAnimationButton

class HiveFullscreenView constructor(activity: Activity, data: HiveFullscreenViewData, private val listener: OnClosedListener?) : HiveView(activity) {

    private val url = data.url
    private val postData = data.postData

    private val webViewClient = data.webViewClient
    private val chromeClient = data.chromeClient

    private lateinit var progressBar: ProgressBar
    private lateinit var closeButton: HiveAnimationButton

    override fun onCreateView(activity: Activity) {
        // Inflating with this view as root attaches the layout to it and returns the root, so
        // mRoot ends up referring to this view itself.
        mRoot = View.inflate(activity, Resource.getLayoutId(activity, "hive_authv4_dialog"), this) as HiveView
        // This must be assigned here, because initialize only configures and loads the web view if
        // this lateinit field is set once onCreateView returns.
        webView = findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
        closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button")).apply {
            setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
            offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
            onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    // The listener is told before the activity finishes; with no listener, the
                    // click just closes the activity.
                    listener?.onClosed()
                    activity.finish()
                }
            })
        }
        progressBar = findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
    }

    private val mWebViewClient = object : HiveWebViewClient() {

        private fun showErrorPage(view: WebView?) {
            // Stops the failing load first, then loads the bundled error page from raw resources
            // with the game language as its lang query parameter. HiveView's back and forward
            // helpers recognise this page by its file name and skip over it.
            view?.stopLoading()
            val gameLanguage = Configuration.gameLanguage
            view?.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$gameLanguage")
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            progressBar.visibility = View.VISIBLE
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            showErrorPage(view)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures replace the page, so a failed image or script leaves the
            // current page in place.
            if (request?.isForMainFrame == true) {
                showErrorPage(view)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            progressBar.visibility = View.GONE
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            // The delegate from the data is used whenever one exists, and its answer is final; the
            // inherited handling runs only when no delegate was supplied.
            return webViewClient?.schemeEvent(view, scheme) ?: super.schemeEvent(view, scheme)
        }
    }

    private val mChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Feeds the WebView's 0 to 100 load progress straight into the spinner's progress
            // value.
            progressBar.progress = newProgress
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            // Without a delegate, the default WebChromeClient handling applies.
            return chromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                    ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    /**
     * This block must stay last, because property initializers and init blocks run in declaration
     * order. Placed above mWebViewClient or mChromeClient, it would pass null clients,
     * onCreateWebView would skip them, and no callbacks would be attached.
     */
    init {
        initialize(activity, url, postData, mWebViewClient, mChromeClient)
    }
}
