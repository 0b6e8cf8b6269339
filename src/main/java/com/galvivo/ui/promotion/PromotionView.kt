/*
 * Hosts a web view for promotion content inside a FrameLayout. Subclasses build the layout in
 * onCreateView and supply the web view through onCreateWebView. showWebView configures it and
 * stores the URL, and show() loads that URL once per request. Page callbacks record timings, drive
 * the progress bars and cancel the timeout, while load errors and the timeout both switch to a
 * bundled error page whose JavaScript retry calls reload(). Because mWebView is lateinit and
 * assigned only in showWebView, that call has to happen before show, reload or reCreate.
 * WebViewInfo parses the JSON describing a promotion.
 */
package com.galvivo.ui.promotion

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.MainThread

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme

import org.json.JSONException
import org.json.JSONObject

public abstract class PromotionView : FrameLayout {
    /**
     * Runs on the main looper so that the timeout and the JavaScript bridge callbacks touch the
     * WebView on the UI thread, since JavascriptInterface methods are invoked on a background
     * thread.
     */
    internal var myHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Used by onAttachedToWindow for cutout padding and by reload() to choose its behaviour by
     * subclass, so a subclass must assign it before either runs.
     */
    internal lateinit var mRoot: PromotionView
    protected lateinit var mWebView: HiveWebView
    protected var promotion_view_spinner: ProgressBar? = null
    protected var promotion_view_full_loadingbar: ProgressBar? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null
    protected var buttonClickedListener: ButtonClickedListener? = null
    internal var mActivity: Activity
    /**
     * Holds the WebView state saved and restored across reCreate().
     */
    private var webBundle = Bundle()
    /**
     * Becomes false only through the three-argument constructor, which makes onAttachedToWindow
     * pad the root away from the display cutout.
     */
    private var useCutout = true

    /**
     * When non-null, show() sends these bytes as a POST body instead of issuing a plain GET.
     */
    var mPostdata: String? = null

    /**
     * All four timestamps are System.nanoTime() values. A non-zero finishTime stops updateTimeout
     * from arming the timer.
     */
    internal var targetTimeout: Long = 0
    internal var startTime: Long = 0
    internal var finishTime: Long = 0
    internal var lastUpdateTime: Long = 0
    internal var isLoading: Boolean = false

    internal var mUrl: String? = null
    /**
     * Guards show() so the URL is requested only once; reload() clears it to force a new request.
     */
    internal var isRequest: Boolean = false

    val webView: HiveWebView
        get() = mWebView

    /**
     * When assigned, it replaces HiveWebViewClient's default scheme handling, and its Boolean
     * result is returned from schemeEvent.
     */
    lateinit var schemeEventFunc: (scheme: Scheme) -> Boolean
    val isSchemeEventFuncInitialized: Boolean
        get() = this::schemeEventFunc.isInitialized

    private fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }

    /**
     * Applies only on API 28 and above. It paints the root black and pads it by the cutout's safe
     * insets. If the root has no window insets yet, the resulting exception is logged and the
     * padding is skipped.
     */
    private fun setDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //0xFF000000 : full black
            rootView.setBackgroundColor(0xFF000000.toInt())

            try {
                rootView.rootWindowInsets.displayCutout?.also {
                    rootView.setPadding(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
                }
            } catch (e: Exception) {
                Logger.w("[PromotionView] setDisplayCutoutNever()\ne: ${e.message}")
            }
        }
    }

    private fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Recomputes the padding on every insets dispatch, for example after rotation, and
            // passes the insets through unconsumed.
            rootView.setOnApplyWindowInsetsListener { view, insets ->
                setDisplayCutoutNever(view)
                insets
            }
            return
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if(!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    /**
     * Cancels any pending timeout before reposting, so only one is ever queued. With a timeout of
     * 5000 and finishTime 0, it is posted. Once onPageFinished has set finishTime, nothing is
     * posted.
     */
    private fun updateTimeout(timeout: Long) {
        targetTimeout = timeout
        myHandler.removeCallbacks(timeoutEvent)
        if (targetTimeout > 0 && finishTime == 0L) {
            myHandler.postDelayed(timeoutEvent, targetTimeout)
        }
    }

    private fun webViewBackgroundTransparency(scheme: Scheme) {
        // Only the exact value "true" for hive_transparent changes the background; any other value
        // leaves it as it is.
        if (scheme.parameter.get("hive_transparent") == "true") {
            mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }
    }

    internal var timeoutEvent: Runnable

    init {
        // Whenever this fires, the error page is shown; the elapsed time t only affects whether
        // the debug line is logged.
        timeoutEvent = Runnable {
            val t = System.nanoTime() - startTime
            if(t < targetTimeout){ Logger.d(TAG,"TimeoutEvent in = $t/ $targetTimeout") }
            showErrorPage()
        }
    }

    /**
     * Takes the URL to load from the parsed info.
     */
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        onCreateView(mWebViewInfo.url)
    }

    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        // An empty JSON object leaves every WebViewInfo field at its default, such as an empty url
        // and a pid of 0.
        mWebViewInfo = WebViewInfo(JSONObject())
        onCreateView(url)
    }

    /**
     * The flag is set after the delegated constructor has already run onCreateView, so it first
     * takes effect when the view is attached.
     */
    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        this.useCutout = useCutout
    }

    internal var mWebViewInfo: WebViewInfo

    /**
     * optString yields "" and optInt yields 0 for missing keys. Each nested object is built only
     * when its key holds a JSON object.
     */
    class WebViewInfo {
        private val jsonObj: JSONObject
        var url: String = ""
        var typeWebView: String = ""
        var contentKey: String = ""
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null
        var pid: Int = 0
        var state: Int = 0
        var style: String = ""

        constructor(jsonObj: JSONObject) {
            this.jsonObj = jsonObj
            this.url = jsonObj.optString("url")
            this.typeWebView = jsonObj.optString("type_webview")
            this.contentKey = jsonObj.optString("content_key")
            this.pid = jsonObj.optInt("pid")
            this.state = jsonObj.optInt("state")
            this.style = jsonObj.optString("style")

            val jsonBadge = jsonObj.optJSONObject("badge")
            if (jsonBadge != null) {
                this.badge = Badge(jsonBadge)
            }
            val jsonAppearance = jsonObj.optJSONObject("appearance")
            if (jsonAppearance != null) {
                this.appearance = ViewAppearance(jsonAppearance)
            }
            val jsonBannerDetail = jsonObj.optJSONObject("banner_detail")
            if (jsonBannerDetail != null) {
                this.bannerDetail = BannerDetail(jsonBannerDetail)
            }
            val jsonWebBanner = jsonObj.optJSONObject("web_banner")
            if(jsonWebBanner != null) {
                this.webBanner = WebBanner(jsonWebBanner)
            }
        }

        override fun toString(): String {
            // Pretty-prints the source JSON with an indent of four spaces.
            return this.jsonObj.toString(4)
        }

        class Badge {
            private val jsonObj: JSONObject
            var typeBadge = ""

            var startDate = -1
            var expire = -1

            /**
             * getString and getInt throw on a missing key, and the exception is caught. Fields
             * read before the failure keep their values. For example, if "startdate" is missing,
             * typeBadge is set while startDate and expire stay at -1.
             */
            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                try {
                    typeBadge = this.jsonObj.getString("type_badge")
                    startDate = this.jsonObj.getInt("startdate")
                    expire = this.jsonObj.getInt("expire_second")
                } catch (ex: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] Badge Exception: $ex")
                }
            }

            override fun toString(): String {
                return this.jsonObj.toString(4)
            }

        }

        class ViewAppearance {
            private val jsonObj: JSONObject
            var type = ""
            var frameColor = "#ff9030"
            var navbarColor = "#ba9d81"
            var navbarButtonInactiveColor = "#f9f9f9"

            /**
             * "type" is read first with getString, so if it is missing the three colours keep
             * their defaults even when the JSON supplies them.
             */
            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                try {
                    this.type = this.jsonObj.getString("type")
                    this.frameColor = this.jsonObj.optString("frame_color", "#ff9030")
                    this.navbarColor = this.jsonObj.optString("navbar_color", "#ba9d81")
                    this.navbarButtonInactiveColor =
                        this.jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
                } catch (ex: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] ViewAppearance Exception: $ex")
                }
            }

            override fun toString(): String {
                return this.jsonObj.toString(4)
            }
        }

        class BannerDetail {
            private val jsonObj: JSONObject
            var rawdata: String? = null
            var bucketNumber = 0
            var imageUrl: String? = null
            var interworkUrl: String? = null
            var portImageUrl: String? = null
            var landImageUrl: String? = null
            var bannerLink: String? = null
            var typeLink: String? = null
            var eventPeriod: EventPeriod? = null

            class EventPeriod{
                var visiable = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                constructor(jsonObj: JSONObject) {
                    try {
                        // The other fields are filled only when visiable is exactly "y". "text"
                        // falls back to null rather than "".
                        visiable = jsonObj.optString("visiable","n")
                        if("y" == visiable) {
                            periodText = jsonObj.optString("text", null)
                            message = jsonObj.optString("message")
                            time = jsonObj.optString("time")
                        }
                    } catch (ex: JSONException) {
                        Logger.w("[PromotionView] EventPeriod.init()\ne: ${ex.message}")
                    }
                }
            }

            /**
             * "link" and "type_link" are required. If "link" is missing, typeLink and eventPeriod
             * stay null, while rawdata always holds the full JSON text.
             */
            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                rawdata = jsonObj.toString()
                try {
                    bucketNumber = this.jsonObj.optInt("bucket_number")
                    imageUrl = this.jsonObj.optString("image")
                    interworkUrl = this.jsonObj.optString("interwork_url")
                    portImageUrl = this.jsonObj.optString("port_image")
                    landImageUrl = this.jsonObj.optString("land_image")
                    bannerLink = this.jsonObj.getString("link")
                    typeLink = this.jsonObj.getString("type_link")
                    val jsonEventPeriod = jsonObj.optJSONObject("event_period")
                    if(jsonEventPeriod != null) {
                        eventPeriod = EventPeriod(jsonEventPeriod)
                    }
                } catch (ex: JSONException) {
                    Logger.w("[PromotionView] BannerDetail.init()\ne: ${ex.message}")
                }
            }

            override fun toString(): String {
                return this.jsonObj.toString(4)
            }
        }

        class WebBanner {
            private val jsonObj: JSONObject
            var use = 0

            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                // 0 when "use" is absent.
                use = jsonObj.optInt("use")
            }

            override fun toString(): String {
                return this.jsonObj.toString(4)
            }
        }
    }

    public companion object {
        val TAG = PromotionView::class.java.simpleName
    }

    /**
     * Receives close requests and forced actions carrying a type and a promotion pid.
     */
    public interface ButtonClickedListener {

        public fun onClose()
        public fun onForce(type: String, pid: Int)
    }

    public interface PromotionWebViewHistoryListener {
        public fun checkHistoryAndUpdateButtons()
    }

    internal abstract fun onCreateView(url: String)
    internal abstract fun onCreateWebView() : HiveWebView

    /**
     * Saves history into webBundle, clears the children and rebuilds with the last URL, or "" when
     * none was shown, then restores into whatever mWebView refers to afterwards. An empty
     * back/forward list after restoring means nothing came back, so reload() requests the page
     * again.
     */
    public open fun reCreate() {
        mWebView?.saveState(webBundle)

        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")

        mWebView?.restoreState(webBundle)
        val backForwardListSize   = mWebView.copyBackForwardList()?.size
        if(backForwardListSize != null && backForwardListSize == 0) reload()
    }

    @MainThread
    protected fun reload() {
        // For these three view types, any page in the history means the WebView steps back one
        // entry, normally leaving the error page, and the timeout is rearmed with its previous
        // value. With no history, a fresh request is made. All other view types always make a
        // fresh request.
        if (mRoot is PromotionCustomViewBanner
            || mRoot is PromotionCustomViewFullscreen
            || mRoot is PromotionViewFullscreen) {
            if (mWebView.canGoBack()) {
                mWebView.goBackOrForward(-1)
                isRequest = true
                updateTimeout(targetTimeout)
            }
            else {
                isRequest = false
                show()
            }
        } else {
            isRequest = false
            // Clearing finishTime lets updateTimeout arm the timer again for the next load.
            finishTime = 0
            show()
        }
    }

    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null

    /**
     * A null listener is ignored, so the previous listener stays in place.
     */
    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        listener?.let {
            buttonClickedListener = listener
        }
    }


    /**
     * Walks backward over error-page entries to find the nearest real page. For history [A, err,
     * err, current] with currentIndex 3, entries 2 and 1 match, so steps goes from -1 to -3 and
     * lands on A. It returns 0 when the WebView cannot move that far.
     */
    protected fun getBackUrlIndex() : Int {
        val list = mWebView.copyBackForwardList() ?: return 0

        var steps = -1
        var currentIndex = list.currentIndex - 1
        while (currentIndex >= 0 && list.getItemAtIndex(currentIndex--).url.contains("hive_error_embed.html")) {
            steps--
        }

        if(!mWebView.canGoBackOrForward(steps)){
            steps = 0
        }
        return steps
    }

    /**
     * Mirrors getBackUrlIndex going forward. For [current, err, B] with currentIndex 0, entry 1
     * matches, so steps becomes 2 and lands on B. It returns 0 when that move is impossible.
     */
    protected fun getForwardUrlIndex() : Int {
        val list = mWebView.copyBackForwardList() ?: return 0

        var steps = 1
        var currentIndex = list.currentIndex + 1
        while (currentIndex < list.size && list.getItemAtIndex(currentIndex++).url.contains("hive_error_embed.html")) {
            steps++
        }

        if(!mWebView.canGoBackOrForward(steps)){
            steps = 0
        }
        return steps
    }

    @MainThread
    public open fun show() {
        if (!isRequest) {
            mUrl?.let {
                // apply returns mPostdata itself, so the elvis branch runs loadUrl only when there
                // is no post data. The body is encoded as UTF-8 bytes.
                mPostdata?.apply {
                    mWebView.postUrl(it, toByteArray())
                } ?: mWebView.loadUrl(it)
            }

            isRequest = true
        }
    }

    @MainThread
    fun showErrorPage() {
        mWebView.stopLoading()
        val gameLanguage = Configuration.gameLanguage
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang="+gameLanguage)
    }

    open fun showWebView(url: String) {
        // Replaces mWebView with a freshly configured instance each time it is called.
        mWebView = onCreateWebView()

        val uri = Uri.parse(url)
        webViewBackgroundTransparency(Scheme(uri))

        mWebView.webViewClient = mWebViewClient
        mWebView.webChromeClient = mWebChromeClient
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.defaultTextEncodingName = "UTF-8"
        // Uses cached copies even when they are stale, going to the network only on a cache miss.
        mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Fixes text scaling at 100%, so the system font size does not change page layout.
        mWebView.settings.textZoom = 100
        // Exposed to page scripts as window.Android. Both retry overloads ignore their argument
        // and post reload() to the main thread.
        mWebView.addJavascriptInterface(object {
            @JavascriptInterface
            fun retry() {
                Log.d("JS", "retry no params")
                myHandler.post { this@PromotionView.reload() }
            }

            @JavascriptInterface
            fun retry(json: String) {
                Log.d("JS", "retry with params: $json")
                myHandler.post { this@PromotionView.reload() }
            }
        }, "Android")

        mUrl = url
    }

    private val mWebViewClient = object : HiveWebViewClient() {
        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
            Logger.d(TAG, "onLoadResource : loaded url is $url")
        }

        // Records the finish time, cancels the timeout, hides both loading bars and lets the
        // history listener refresh its navigation buttons.
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            finishTime = System.nanoTime()
            val t = finishTime - startTime
            Logger.d(TAG, "onPageFinished : loaded url is $url recordTime : ${t}")
            removeTimeout()
            promotion_view_spinner?.visibility = GONE
            promotion_view_full_loadingbar?.visibility = GONE
            mWebViewHistoryListener?.checkHistoryAndUpdateButtons()
        }

        // Brings the loading bars above the web content and restarts the load timer's start point.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.d(TAG, "onPageStarted : loading url is $url")
            promotion_view_spinner?.run {
                bringToFront()
                visibility = VISIBLE
            }
            promotion_view_full_loadingbar?.run{
                bringToFront()
                visibility = VISIBLE
            }

            startTime = System.nanoTime()
        }

        // The older callback fires for main-page failures; it cancels the timeout and shows the
        // error page.
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Logger.w(TAG, "onReceivedError : code($errorCode):$description\n fail url is $failingUrl")
            super.onReceivedError(view, errorCode, description, failingUrl)
            removeTimeout()
            showErrorPage()
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            Logger.w(TAG, "onReceivedError : error(${error?.errorCode}): ${error?.description}\n fail url is ${request?.url}")
            super.onReceivedError(view, request, error)
            // Failures of sub-resources such as images are only logged. A main-frame failure, or a
            // null request, shows the error page.
            if (request?.isForMainFrame == false) return
            removeTimeout()
            showErrorPage()
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            webViewBackgroundTransparency(scheme)
            // When schemeEventFunc is set, it decides the result and the default handler is
            // skipped; otherwise HiveWebViewClient handles the scheme.
            return if (isSchemeEventFuncInitialized)
                schemeEventFunc.invoke(scheme)
            else
                super.schemeEvent(view, scheme)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            request.requestHeaders?.also {
                Logger.d(TAG, "request.getRequestHeaders() : $it")
            }
            Logger.d(TAG, "request.getUrl() : ${request.url}")
            Logger.d(TAG, "request.getMethod() : ${request.method}")
            Logger.d(TAG, "request : $request")
            val credential = request.url.toString()
            // Sends the request URL through the String overload, so both API paths share one
            // override decision.
            return shouldOverrideUrlLoading(view, credential)
        }
    }

    private val mWebChromeClient = object : WebChromeClient() {
        // isLoading becomes true for progress 1–99 and false at 100, and is left unchanged at 0.
        // The custom progress bar hides itself once progress reaches 100.
        public override fun onProgressChanged(view: WebView, newProgress: Int) {
            Logger.d("LoadingProgress = $newProgress")
            if (newProgress == 100) {
                isLoading = false
            } else if (newProgress > 0) {
                isLoading = true
            }
            promotion_view_spinner?.setProgress(newProgress)
            promotion_view_full_loadingbar?.setProgress(newProgress)
            promotion_customview_loading_progress?.run {
                progress = newProgress
                visibility = if(newProgress >= 100) View.INVISIBLE else View.VISIBLE
            }

            lastUpdateTime = System.nanoTime()
        }
    }
}
