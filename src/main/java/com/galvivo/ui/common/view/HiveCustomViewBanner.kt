/*
 * Shows a web page inside a framed banner with back, forward, refresh and close buttons, coloured
 * from the supplied appearance. Construction hands the URL, post data and two private client
 * objects to initialize. onCreateView inflates the layout, binds the web view and progress bars,
 * and has initButtons colour and wire the buttons. The private WebViewClient drives the spinner
 * and, after each load, calls checkHistoryAndUpdateButton to enable or grey out buttons from the
 * back-forward list; the chrome client feeds load progress to both bars. Scheme events and file
 * chooser requests go to the caller's clients when given, otherwise to the base behaviour.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.annotation.RequiresApi

import com.prilerex.hivecore.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.effect.setTouchEffect

@SuppressLint("ViewConstructor")
class HiveCustomViewBanner(activity: Activity, data: HiveCustomViewBannerData, private val listener: OnClosedListener?) : HiveView(activity) {
    /**
     * Each colour must be a string Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB", or
     * styling throws IllegalArgumentException. frameColor is also the enabled button tint and
     * navbarButtonInactiveColor the disabled one.
     */
    data class ViewAppearance(
            val frameColor: String,
            val navbarColor: String,
            val navbarButtonInactiveColor: String)

    private val appearance: ViewAppearance = data.appearance
    private val url: String = data.url
    private val postData: String = data.postData
    /**
     * The caller's clients are not set on the web view themselves; the private clients below
     * consult them only for scheme events and file choosers.
     */
    private val webViewClient: HiveWebViewClient? = data.webViewClient
    private val chromeClient: WebChromeClient? = data.chromeClient

    /**
     * These lateinit views are assigned only in onCreateView, so the client callbacks that read
     * them need onCreateView to have run first, or they throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var spinnerProgressBar: ProgressBar         // Progress 애니메이션
    private lateinit var loadingProgressBar: ProgressBar          // 웹뷰 로딩 Progress바

    private lateinit var btnPrev: ImageView
    private lateinit var btnNext: ImageView
    private lateinit var btnRefresh: ImageView
    private lateinit var btnClose: ImageView

    private val mWebViewClient = object : HiveWebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // bringToFront keeps the spinner above the web view while a page loads; onPageFinished
            // hides it again.
            spinnerProgressBar.bringToFront()
            spinnerProgressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            spinnerProgressBar.visibility = View.GONE
            // Runs after every finished load, including loads of the error page, so the buttons
            // follow the current history entry.
            checkHistoryAndUpdateButton()
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            showErrorPage(view)
        }

        // On API 23 and above, WebView also calls this for failed subresources such as images or
        // iframes, so only a main-frame failure swaps in the error page.
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            if (request?.isForMainFrame == true) showErrorPage(view)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            // The caller's answer is used whenever webViewClient is set; the base handling runs
            // only when it is null.
            return webViewClient?.schemeEvent(view, scheme) ?: super.schemeEvent(view, scheme)
        }

        private fun showErrorPage(view: WebView?) {
            // Stopping first ends the failed load before the bundled error page is loaded, with
            // the game language passed as the lang query parameter.
            view?.stopLoading()
            val isoLanguage = Configuration.gameLanguage
            view?.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$isoLanguage")
        }
    }

    private val mChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            spinnerProgressBar.progress = newProgress
            loadingProgressBar.apply {
                progress = newProgress
                // At 100 the bar turns INVISIBLE rather than GONE, so it keeps its layout space;
                // for example 40 shows the bar at 40, and 100 hides it.
                visibility = if (newProgress >= 100) View.INVISIBLE else View.VISIBLE
            }
        }

        @RequiresApi(21)
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            // Returning the caller's result lets that client handle filePathCallback; without a
            // chrome client the base method answers.
            return chromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    /**
     * An empty history leaves only refresh enabled. A current entry whose URL contains the error
     * page name disables all three buttons. Otherwise prev and next are enabled only when
     * getBackUrlIndex or getForwardUrlIndex is nonzero, and refresh stays enabled.
     */
    private fun checkHistoryAndUpdateButton() {
        val list = webView.copyBackForwardList()
        if (list.size == 0) {
            updateButtons(btnPrev, false)
            updateButtons(btnNext, false)
            updateButtons(btnRefresh, true)
            return
        }

        val item = list.getItemAtIndex(list.currentIndex)
        val isError = item?.url?.contains("hive_error_embed.html") ?: false
        if (isError) {
            updateButtons(btnPrev, false)
            updateButtons(btnNext, false)
            updateButtons(btnRefresh, false)
            return
        }

        if (getBackUrlIndex() == 0) {
            updateButtons(btnPrev, false)
        } else {
            updateButtons(btnPrev, true)
        }

        if (getForwardUrlIndex() == 0) {
            updateButtons(btnNext, false)
        } else {
            updateButtons(btnNext, true)
        }

        updateButtons(btnRefresh, true)
    }

    private fun updateButtons(view: ImageView, isEnabled: Boolean) {
        // isEnabled and the tint are always set together, so a greyed button is also a disabled
        // one.
        view.isEnabled = isEnabled
        view.setColorFilter(Color.parseColor(if (isEnabled) {
            appearance.frameColor
        } else {
            appearance.navbarButtonInactiveColor
        }))
    }

    private fun initButtons() {
        val bottomLayout = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_customview_v2_bottom"))
        val frameLayout = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_customview_v2_bg"))
        btnPrev = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_close"))

        // The frame background's current drawable must be a GradientDrawable, or this cast throws
        // ClassCastException; setColor changes only its fill colour.
        val mGradientDrawable: GradientDrawable = frameLayout.background.current as GradientDrawable
        mGradientDrawable.setColor(Color.parseColor(appearance.frameColor))
        bottomLayout.setBackgroundColor(Color.parseColor(appearance.navbarColor))

        btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
        btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
        btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
        btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

        btnPrev.setTouchEffect(0, Color.parseColor(appearance.frameColor)) {
            // The nonzero value goes straight to goBackOrForward as a step count, so the page
            // moves by that many history entries.
            if (getBackUrlIndex() != 0) webView.goBackOrForward(getBackUrlIndex())
        }

        btnNext.setTouchEffect(0, Color.parseColor(appearance.frameColor)) {
            if (getForwardUrlIndex() != 0) webView.goBackOrForward(getForwardUrlIndex())
        }

        btnRefresh.setTouchEffect(0, Color.parseColor(appearance.frameColor)) {
            webView.reload()
        }

        btnClose.setTouchEffect(0, Color.parseColor(appearance.frameColor)) {
            // The listener, if any, is told before the activity finishes.
            listener?.run { this.onClosed() }
            activity.finish()
        }

        btnPrev.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_close_vector"))
    }

    override fun onCreateView(activity: Activity) {
        // inflate attaches the layout to this view, and the root it returns is kept as mRoot.
        inflate(activity, Resource.getLayoutId(activity, "promotion_customview_v2_banner"), this).also {
            mRoot = it as HiveView
        }

        webView = findViewById<HiveWebView>(Resource.getViewId(activity, "promotion_customview_v2_webview"))
        spinnerProgressBar = findViewById<ProgressBar>(Resource.getViewId(activity, "promotion_view_spinner"))
        loadingProgressBar = findViewById<ProgressBar>(Resource.getViewId(activity, "promotion_customview_v2_loadingbar"))
        initButtons()
    }

    /**
     * Kotlin runs initializers in declaration order, so this block, placed last, sees url,
     * postData and both private clients already set.
     */
    init {
        initialize(activity, url, postData, mWebViewClient, mChromeClient)
    }
}
