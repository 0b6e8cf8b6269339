/*
 * Shows a promotion web page fullscreen with a close button that animates on touch and stays clear
 * of the display cutout. onCreateView inflates the layout, calls showWebView, and then calls
 * drawCloseButton. drawCloseButton binds closeBtn and installs its listeners, and
 * onAttachedToWindow reads closeBtn, so the view must be created before it is attached to a
 * window. The touch handler flips isOnClose to pick between two animated drawables and calls the
 * close listener only on a release inside the button. onCreateWebView looks up the web view,
 * spinner and loading bar for the base class.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import android.widget.ProgressBar

internal class PromotionViewFullscreen : PromotionView {

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)
    constructor(activity: Activity, url: String) : super(activity, url)
    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)

    private lateinit var closeBtn: AppCompatImageView
    /**
     * Base top margin from the layout; the insets listener adds the cutout inset to this base
     * rather than to the current margin, so repeated inset passes don't stack.
     */
    private var defaultCloseButtonMargin: Int = 0

    /**
     * True while the pressed animation is shown; stops DOWN and MOVE events from replaying the
     * same animation.
     */
    private var isOnClose = false

    @SuppressLint("ClickableViewAccessibility")
    private fun drawCloseButton(typeWebView: String) {
        closeBtn = findViewById(Resource.getViewId(
                                mActivity,
                                "iv_promotion_view_full_close_button"))
        
        // Only read while still zero, so later calls keep the first captured base; a layout margin
        // of 0 is simply re-read with the same result.
        if (defaultCloseButtonMargin == 0) {
            defaultCloseButtonMargin = (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Keep the close button below the display cutout
                closeBtn.setOnApplyWindowInsetsListener { _, insets ->
                    val topInset: Int = insets.displayCutout?.safeInsetTop ?: 0

                    val closeBtnLP = (closeBtn.layoutParams as ConstraintLayout.LayoutParams)
                    closeBtnLP.topMargin = defaultCloseButtonMargin + topInset
                    
                    // Layout is requested in a later main-thread message rather than inside the
                    // inset dispatch.
                    Handler(Looper.getMainLooper()).post {
                        closeBtn.requestLayout()
                        closeBtn.invalidate()
                    }

                    // Returning the same insets leaves them unconsumed for other listeners.
                    return@setOnApplyWindowInsetsListener insets
                }
            }
        } catch (e: Exception) {
            Logger.w("[PromotionViewFullscreen] drawCloseButton()\ne: ${e.message}")
        }

        closeBtn.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isOnClose) {
                        return@setOnTouchListener true
                    }
                    isOnClose = true
                    startCloseOnAnimation()
                    return@setOnTouchListener true
                }
                // Moving outside reverts to the released state once; moving back inside replays
                // the pressed animation.
                MotionEvent.ACTION_MOVE -> {
                    if (!isViewInside(v, event)) {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                        return@setOnTouchListener true
                    } else if (isOnClose) {
                        return@setOnTouchListener true
                    }
                    isOnClose = true
                    startCloseOnAnimation()

                    return@setOnTouchListener true
                }
                // Close fires only when the finger is lifted inside the button, 100 ms later,
                // through this view's postDelayed.
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                        if (isViewInside(v, event)) {
                            postDelayed({
                                buttonClickedListener?.onClose()
                            }, 100)
                        }
                    }
                    return@setOnTouchListener true
                }
            }
            
            // Other actions, such as ACTION_CANCEL, return false and leave isOnClose and the
            // drawable as they are.
            return@setOnTouchListener false
        }
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) {
            return false
        }
        // Event coordinates are local to the view and the edges count as inside: with a measured
        // width of 48, x = 48 is inside and x = 48.5 is outside.
        return !(e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    /**
     * Each call builds a fresh drawable from the resource; if creation returns null, the current
     * image stays.
     */
    private fun startCloseOffAnimation() {
        val onCloseButtonAnimDrawable = AnimatedVectorDrawableCompat
                        .create(mActivity, Resource.getDrawableId(
                        mActivity,"promotion_news_fullscreen_close_from_up_to_down"))
        if (onCloseButtonAnimDrawable != null) {
            closeBtn.setImageDrawable(onCloseButtonAnimDrawable)
            onCloseButtonAnimDrawable.start()
        }
    }

    private fun startCloseOnAnimation() {
        val onCloseButtonAnimDrawable = AnimatedVectorDrawableCompat
                        .create(mActivity, Resource.getDrawableId(
                        mActivity,"promotion_news_fullscreen_close_from_down_to_up"))
        if (onCloseButtonAnimDrawable != null) {
            closeBtn.setImageDrawable(onCloseButtonAnimDrawable)
            onCloseButtonAnimDrawable.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val topInset: Int = mActivity.window.decorView.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0

            val closeBtnLP = (closeBtn.layoutParams as ConstraintLayout.LayoutParams)
            // Adds to whatever margin is current, e.g. a layout margin of 24 and a safe inset of
            // 80 gives 104; closeBtn must already be bound by onCreateView.
            closeBtnLP.topMargin += topInset
        }
    }

    override fun onCreateView(url: String) {
        // The inflated layout is attached to this view and kept as mRoot.
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView
        showWebView(url)
        drawCloseButton(mWebViewInfo.typeWebView)
    }

    override fun onCreateWebView(): HiveWebView {
        val webview = findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_view_full_webview"))
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_view_full_loadingbar = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_full_loadingbar"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            promotion_view_full_loadingbar?.let {
                it.progressTintList = ColorStateList.valueOf(0xff0085df.toInt())
                it.progressBackgroundTintList = ColorStateList.valueOf(0xffdcdcdc.toInt())
                // The vertical stretch applies only on API 21 and 22.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
                ) {
                    it.scaleY = 4f
                }
            }
        }
        return webview
    }
}
