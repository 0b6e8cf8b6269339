package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.ColorAnimation

import java.io.UnsupportedEncodingException

import kotlin.math.floor

@SuppressLint("SetJavaScriptEnabled")
class LoginCenterSelectDialog {
    private val activity: Activity
    private var authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener? = null
    /**
     * Assigned at the end of either constructor; isShowing checks initialization before reading
     * it.
     */
    private lateinit var webViewDialog: Dialog

    private lateinit var topLayout: RelativeLayout
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonAnimation: ColorAnimation
    private lateinit var closeButtonTextAnimation: ColorAnimation

    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    /**
     * Only the second constructor sets scheme and host. With the first, TextUtils.equals(null, x)
     * is true only when x is also null, so the first schemeEvent branch matches only an event with
     * null scheme and host.
     */
    private var scheme: String? = null
    private var host: String? = null

    /**
     * Written by schemeEvent just before it dismisses the dialog, then read by the dismiss
     * listener.
     */
    private var select: String? = null

    private fun createWebView(webView: HiveWebView, url: String, postData: String?): View {
        // A null or empty postData becomes an empty body, so the page is still requested with a
        // zero-length payload.
        val body = if (TextUtils.isEmpty(postData)) "" else postData!!
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = WebViewCallBack()
        webView.settings.javaScriptEnabled = true
        try {
            val bytes = body.toByteArray()
            webView.postUrlCI(url, bytes)
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(
                Auth.TAG, "[LoginCenterSelectDialog] createWebView Exception : " + e
            )
        }
        return webView
    }

    /**
     * The hit rectangle runs from the label's left/top to the arrow's right/bottom in parent
     * coordinates. Event coordinates are relative to the label, so adding left/top maps them into
     * it: label left 500, top 10, arrow right 600, bottom 60, touch (30, 20) gives (530, 30),
     * which is inside.
     */
    private fun onCloseButtonTouch(event: MotionEvent, delayMillis: Long): Boolean {
        val x1 = closeButtonText.left
        val y1 = closeButtonText.top
        val x2 = closeButton.right
        val y2 = closeButton.bottom

        val viewRect = Rect(x1, y1, x2, y2)

        // Returning true for ACTION_DOWN keeps MOVE and UP coming to this listener. Other actions,
        // such as CANCEL, return false and leave the colors as they are.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_UP -> if (viewRect.contains(
                    viewRect.left + event.x.toInt(), viewRect.top + event.y.toInt()
                )
            ) {
                // The dismiss delay equals the 150 ms animation length both listeners pass in.
                Handler(Looper.getMainLooper()).postDelayed(
                    { dismiss() }, delayMillis
                )
            } else {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
            }
            // Dragging out of the area reverts the color and dragging back in re-applies it, so
            // only a release inside closes the dialog.
            MotionEvent.ACTION_MOVE -> if (!viewRect.contains(
                    viewRect.left + event.x.toInt(), viewRect.top + event.y.toInt()
                )
            ) {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
            } else {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            else -> return false
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateWebViewDialog(url: String, postData: String): Dialog {
        val webViewDialog = Dialog(
            activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen
        )
        // Runs on every dismissal, whether from the close button, a matched scheme event or the
        // dialog's own back handling.
        webViewDialog.setOnDismissListener {
            if (authLoginCenterSelectDialogListener != null) {
                authLoginCenterSelectDialogListener!!.onWebViewFinish(select)
            }
        }

        // Layout and view ids are resolved by name through Resource; each !! throws if a lookup
        // finds no view.
        webViewDialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))

        topLayout = webViewDialog.findViewById(Resource.getViewId(activity, "social_DialogTopBar"))!!
        val webView:HiveWebView = webViewDialog.findViewById(Resource.getViewId(activity, "social_HiveWebview"))!!
        val progressBar = webViewDialog.findViewById<ProgressBar>(
            Resource.getViewId(activity, "social_HiveSpinner")
        )!!
        closeButton = webViewDialog.findViewById(Resource.getViewId(activity, "social_BackToGameArrow"))!!
        closeButtonText = webViewDialog.findViewById(Resource.getViewId(activity, "social_BackToGame"))!!
        // Must run after topLayout, closeButton and closeButtonText are assigned, because it reads
        // all three.
        updateNativeTopBar()

        progressBar.visibility = View.GONE

        // Both targets use alpha 117: the label fades from white toward translucent white and the
        // arrow from transparent toward translucent black.
        val from = Color.argb(117, 0xFF, 0xFF, 0xFF)
        val to = Color.argb(117, 0x00, 0x00, 0x00)

        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, from, 150)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, to, 150)
        closeButtonText.setOnTouchListener { _, motionEvent ->
            onCloseButtonTouch(motionEvent, 150L)
        }
        // Shift the event into the text's coordinate space so both views share one hit rectangle
        closeButton.setOnTouchListener { _, motionEvent ->
            motionEvent.setLocation(
                motionEvent.x + (closeButton.left - closeButtonText.left), motionEvent.y
            )
            onCloseButtonTouch(motionEvent, 150L)
        }
        // The page starts loading here, before show() is ever called.
        createWebView(webView, url, postData)

        return webViewDialog
    }

    /**
     * progressingScheme lets only the first matching scheme event close the dialog; nothing in
     * this class resets it except setProgressingScheme.
     */
    inner class WebViewCallBack() : HiveWebViewClient() {
        private var progressingScheme: Boolean = false

        /**
         * Created on first use, normally the first onPageStarted. Being cancelable, the user can
         * dismiss the spinner without closing the dialog.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply {
                setMessage(setLoadingText())
                setCancelable(true)
            }
        }

        private fun setLoadingText(): String {
            val hiveloadingmessage = Resource.getString("hive_logincenter_select_dialog_loading")
            // Falls back to a fixed English message when the resource lookup returns null.
            return hiveloadingmessage ?: "Loading..."
        }

        fun isProgressingScheme(): Boolean{
            return progressingScheme
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(
                Auth.TAG,"[LoginCenterSelectDialog] onPageFinished url: $url"
            )
            super.onPageFinished(view, url)
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(
                Auth.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url"
            )
            // Shown on every page start, including redirects, and closed in onPageFinished or when
            // a scheme event is handled.
            webProgressDialog.show()
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")
            try {
                // The configured scheme/host branch stores the event's full url as select; the
                // c2s/logincenter branch stores its "vid" parameter instead.
                if (TextUtils.equals(
                        this@LoginCenterSelectDialog.scheme, scheme.scheme
                    ) && TextUtils.equals(
                        this@LoginCenterSelectDialog.host, scheme.host
                    ) && !progressingScheme
                ) {
                    progressingScheme = true
                    this@LoginCenterSelectDialog.select = scheme.url

                    if (webProgressDialog.isShowing) {
                        webProgressDialog.dismiss()
                    }
                    // Dismissing fires the dialog's dismiss listener, which delivers the select
                    // value just stored.
                    webViewDialog.dismiss()
                    return true
                } else if (TextUtils.equals(
                        "c2s", scheme.scheme
                    ) && TextUtils.equals(
                        "logincenter", scheme.host
                    ) && !progressingScheme
                ) {
                    progressingScheme = true
                    this@LoginCenterSelectDialog.select = scheme.parameter["vid"]
                    if (webProgressDialog.isShowing) {
                        webProgressDialog.dismiss()
                    }
                    webViewDialog.dismiss()
                    return true
                }
            } catch (e: Exception) {
                // An exception while matching is logged and the event falls through to the base
                // handler.
                LoggerImpl.w(
                    Auth.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e"
                )
            }
            // Unmatched events, and any events after the first handled one, go to
            // HiveWebViewClient's default handling.
            return super.schemeEvent(view, scheme)
        }

        fun setProgressingScheme(isProgressingScheme: Boolean) {
            this.progressingScheme = isProgressingScheme
        }

    }

    /**
     * Scales a design size by the display width in dp (pixels / density). From API 24,
     * multi-window mode uses the app's display size; otherwise the real display size. Landscape
     * when dp width exceeds dp height. Example: portrait 1080 px at density 3 is 360 dp, so 68 /
     * 1.7778 = 38.25.
     */
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        var temp:Float
        val displayMetrics = activity.resources.displayMetrics
        val dips:Float
        val metrics:Point = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode){
            Android.getDisplaySize(activity)
        } else {
            Android.getRealDisplaySize(activity)
        }
        if((metrics.x / displayMetrics.density).toFloat() > (metrics.y/displayMetrics.density).toFloat()){
            temp = if((metrics.x / displayMetrics.density).toFloat() >= (1024f)){
                (size / 1.0f).toFloat()
            } else if((metrics.x / displayMetrics.density).toFloat() >= (768f)){
                (size / 1.25f).toFloat()
            } else if ((metrics.x / displayMetrics.density).toFloat() >= (736f)){
                (size / 1.304347826086957f).toFloat()
            } else if ((metrics.x / displayMetrics.density).toFloat() >= (640f)){
                (size / 1.5f).toFloat()
            } else if ((metrics.x / displayMetrics.density).toFloat() >= (568f)){
                (size / 1.69014084507f).toFloat()
            } else {
                (size /2.0f).toFloat()
            }
        } else {
            temp = if(metrics.x / displayMetrics.density >= 640f){
                (size/1.0f).toFloat()
            } else if(metrics.x / displayMetrics.density >= 600f){
                (size/1.066666666666667f).toFloat()
            } else if(metrics.x / displayMetrics.density >= 480f){
                (size/1.333333333333333f).toFloat()
            } else if(metrics.x / displayMetrics.density >= 414f){
                (size/1.545893719806763f).toFloat()
            } else if(metrics.x / displayMetrics.density >= 360f){
                (size/1.777777777777778f).toFloat()
            } else {
                (size/2.0f).toFloat()
            }
        }
        // Text sizes return the scaled value unrounded, and the caller treats it as sp. Other
        // sizes are floored and converted from dp to px: 38.25 floors to 38, then 114 px at
        // density 3.
        dips = if(isText){
            temp
        } else {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, floor(temp.toDouble()).toFloat(), displayMetrics)
        }

        // Adding 0.5 before truncating rounds to nearest: a text size of 15.75 becomes 16.
        return ((dips + 0.5f).toInt())
    }

    private fun updateNativeTopBar(){
        // The layout params are changed in place; invalidate() at the end asks for a redraw.
        val topBarParams = topLayout.layoutParams
        topBarParams.height = setTopBarSize(68, false)

        val closeButtonParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        closeButtonParams.width = setTopBarSize(16, false)
        closeButtonParams.height = setTopBarSize(26, false)
        closeButtonParams.rightMargin = setTopBarSize(20, false)

        val closeButtonTextParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        closeButtonTextParams.rightMargin = setTopBarSize(10, false)

        // Assigning textSize interprets the value as sp, which is why isText skips the dp
        // conversion.
        closeButtonText.textSize = setTopBarSize(28, true).toFloat()

        topLayout.invalidate()
    }

    /**
     * Builds the dialog and starts the page load at once, so the activity must be usable for UI
     * when this runs; scheme and host stay null.
     */
    constructor(activity: Activity, url: String, postData: String, authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(
            Auth.TAG,"[AuthLoginCenterSelectDialog] url : $url , postData : $postData"
        )
        LoggerImpl.dR(Auth.TAG,"[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.authLoginCenterSelectDialogListener = authLoginCenterSelectDialogListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }

    constructor(activity: Activity, url: String, postData: String, scheme: String, host: String, authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(
            Auth.TAG,"[AuthLoginCenterSelectDialog] url : $url , postData : $postData"
        )
        LoggerImpl.dR(Auth.TAG,"[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.scheme = scheme
        this.host = host
        this.authLoginCenterSelectDialogListener = authLoginCenterSelectDialogListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }

    /**
     * Dismissing runs the dismiss listener, so the listener gets the current select, which may be
     * null.
     */
    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    val isShowing: Boolean
        get() = ::webViewDialog.isInitialized && webViewDialog.isShowing

    fun show() {
        LoggerImpl.i(
            Auth.TAG, "[AuthLoginCenterSelectDialog] show"
        )
        // Posted to the main looper so it can be called from any thread; the dialog appears on a
        // later main-thread turn, not before this returns.
        Handler(Looper.getMainLooper()).post { webViewDialog.show() }
    }
}
