package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import org.json.JSONObject

/**
 * A web page laid over the news screen (frame or fullscreen). Subclasses inflate their layout in
 * onCreateView and hand over its web view with setWebView; initialize() then loads the url, as a
 * POST of basePostData when there is one.
 */
@SuppressLint("ViewConstructor")
abstract class NewsV2View(
    val activity: Activity,
    var url: String,
    val basePostData: JSONObject?,
    var showBackButton: Boolean
) : FrameLayout(activity) {

    /**
     * The value is the constant's own name, so a saved value can be read back with valueOf.
     */
    enum class ViewType(val value: String) {
        FullScreenView("FullScreenView"),
        FrameView("FrameView")
    }

    interface ButtonClickListener {
        fun onBack()
    }

    lateinit var viewType: ViewType
    private var webView: HiveWebView? = null
    private var buttonClickListener: ButtonClickListener? = null

    abstract fun onCreateView()

    protected fun initialize() {
        onCreateView()
        load()
    }

    fun setWebView(webView: HiveWebView) {
        this.webView = webView
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        // Scheme links of the page go to the news screen's handler when one is set.
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                return if (NewsV2Activity.isSchemeEventFuncInitialized) NewsV2Activity.schemeEventFunc(scheme)
                else super.schemeEvent(view, scheme)
            }
        }
    }

    private fun load() {
        val webView = webView ?: return
        if (url.isBlank()) return
        basePostData?.let { webView.postUrl(url, it.toString().toByteArray()) } ?: webView.loadUrl(url)
    }

    fun setOnButtonClickListener(listener: ButtonClickListener) {
        buttonClickListener = listener
    }

    /**
     * Goes back in the page history while it can; otherwise the view asks to be removed.
     */
    fun onBackPressed() {
        val webView = webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            buttonClickListener?.onBack()
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_URL, url)
        outState.putBoolean(KEY_SHOW_BACK_BUTTON, showBackButton)
        webView?.saveState(outState)
    }

    /**
     * Restores the page history saved by onSaveInstanceState; with none saved, the url is loaded
     * again.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        url = savedInstanceState.getString(KEY_URL) ?: url
        showBackButton = savedInstanceState.getBoolean(KEY_SHOW_BACK_BUTTON, showBackButton)
        if (webView?.restoreState(savedInstanceState) == null) load()
    }

    companion object {
        private const val KEY_URL = "newsV2ViewUrl"
        private const val KEY_SHOW_BACK_BUTTON = "newsV2ViewShowBackButton"
    }
}
