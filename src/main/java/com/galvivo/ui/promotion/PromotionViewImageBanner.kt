/*
 * Shows a promotion as a tappable image banner, with a close button, a "force" button and an
 * optional remaining-time label, and hides the layout's web view. onCreateView inflates the layout
 * into this view, wires the touch handlers, fills the time label, schedules text sizing and leaves
 * the banner INVISIBLE. show() then loads an orientation-specific image with Glide and reveals the
 * banner and its host layout once loading succeeds or fails. Each button keeps a pressed flag that
 * drives on/off animations as the finger enters or leaves it, and fires buttonClickedListener 300
 * ms after a release inside the button.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.getResourceContext
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

class PromotionViewImageBanner(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) :
    PromotionView(activity, webViewInfo, showAlways) {
    private lateinit var imageView: ImageView
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView

    private lateinit var remainTimeTitleTextView: TextView
    private lateinit var remainTimeTextView: TextView
    /**
     * Pressed state of each button. It keeps repeated DOWN and MOVE events from restarting the
     * "on" animation, and it lets a release act only after a press that is still inside the
     * button.
     */
    private var isOnClose = false
    private var isOnForce = false
    /**
     * elapsedRealtime in ms of the last accepted image tap. Rejected taps leave it unchanged, so
     * the debounce window counts from the last tap that got through.
     */
    private var mLastClickTime: Long = 0;

    /**
     * Receives image taps and load completion. It is set only through
     * setOnPromotionViewImageBannerListener and is never cleared.
     */
    private var promotionViewImageViewBanner: PromotionViewImageBannerListener? = null
    /**
     * Set to this at the end of onCreateView. Until then the Glide callbacks cannot change the
     * banner's visibility.
     */
    private var imageBannerInstance: PromotionViewImageBanner? = null
    /**
     * Host layout stored by addViewSelf. The Glide callbacks make it VISIBLE together with the
     * banner.
     */
    private var targetMainLayout: FrameLayout? = null

    @MainThread
    override fun show() {
        // Stays null when there is no bannerDetail, and that null is passed to Glide as the model.
        var displayImageUrl: String? = null
        val bannerDetail = mWebViewInfo.bannerDetail
        if (bannerDetail != null) {
            displayImageUrl = if (Util.isPortrait(mActivity)) {
                bannerDetail.portImageUrl
            } else {
                bannerDetail.landImageUrl
            }
            // fall back to the generic image when no orientation-specific one is set
            if (displayImageUrl.isNullOrBlank()) {
                displayImageUrl = bannerDetail.imageUrl
            }
        }

        // With skipMemoryCache(true), each show() skips Glide's in-memory cache, so the image
        // comes from the disk cache or the network.
        val requestBuilder = Glide.with(mActivity)
            .load(displayImageUrl)
            .skipMemoryCache(true)
            .listener(object :
                RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Logger.w(
                        TAG,
                        "show($displayImageUrl) onLoadFailed()\nGlideException: $e"
                    )

                    // A failed load still reveals the banner, then asks the listener to close it.
                    // Returning false lets Glide run its normal failure handling on the target.
                    targetMainLayout?.visibility = VISIBLE
                    imageBannerInstance?.visibility = VISIBLE
                    buttonClickedListener?.onClose()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    Logger.d(TAG, "show($displayImageUrl) onResourceReady()\n")
                    // Reveals the host and the banner only now, so no empty banner is shown while
                    // the image loads.
                    targetMainLayout?.visibility = VISIBLE
                    imageBannerInstance?.visibility = VISIBLE
                    promotionViewImageViewBanner?.onLoadingComplete(mWebViewInfo)
                    // Returning false lets Glide put the drawable into imageView itself.
                    return false
                }
            })

        // imageView is lateinit, so onCreateView must run before show().
        requestBuilder.into(imageView)
    }

    /**
     * Hides the web view and the spinner, because this banner shows only the image, and adds a
     * debounced tap handler.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupImageView() {
        (mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as WebView).visibility =
            GONE
        // loading spinner
        promotion_view_spinner =
            mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        promotion_view_spinner?.visibility = GONE

        imageView.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    // Example: the last accepted tap was at 4500 ms and this release is at 5000
                    // ms. 500 < 1000, so the tap is ignored.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < MIN_CLICK_INTERVAL) {
                        return@setOnTouchListener false
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()

                    promotionViewImageViewBanner?.onTouch(mWebViewInfo)
                }
            }

            // Every event is consumed, including ACTION_DOWN, so the view goes on to receive
            // ACTION_UP.
            true
        }
        imageView.visibility = VISIBLE
    }

    /**
     * Only records the host layout so show() can make it visible. It does not add this view to the
     * host.
     */
    fun addViewSelf(mMainLayout: FrameLayout) {
        targetMainLayout = mMainLayout
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceLayout: ConstraintLayout =
            findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView =
            findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        forceLayout.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isOnForce) return@setOnTouchListener true
                    isOnForce = true
                    startForceOnAnimation()
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                        if (isViewInside(view, event)) {
                            // The 300 ms delay lets the off animation play first. Nulling the
                            // listener afterwards means the action fires at most once, and later
                            // presses only animate.
                            postDelayed({
                                if (buttonClickedListener != null) {
                                    buttonClickedListener?.onForce(
                                        webViewInfo.typeWebView,
                                        webViewInfo.pid
                                    )
                                    // The force action reports onForce with the banner's type and
                                    // pid, then also closes the banner.
                                    buttonClickedListener?.onClose()
                                    buttonClickedListener = null
                                }
                            }, 300)
                            return@setOnTouchListener true
                        }
                    }
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!isViewInside(view, event)) {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                        return@setOnTouchListener true
                    }
                    if (isOnForce) return@setOnTouchListener true
                    isOnForce = true
                    startForceOnAnimation()
                    return@setOnTouchListener true
                }
            }
            // Events other than DOWN, UP and MOVE are not consumed.
            return@setOnTouchListener false
        }

        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Same pattern as the force button, but releasing inside it only closes the banner.
        closeBtn.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isOnClose) return@setOnTouchListener true
                    isOnClose = true
                    startCloseOnAnimation()
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()

                        if (isViewInside(view, event)) {
                            postDelayed({
                                if (buttonClickedListener != null) {
                                    buttonClickedListener?.onClose()
                                    buttonClickedListener = null
                                }
                            }, 300)
                            return@setOnTouchListener true
                        }
                    }
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!isViewInside(view, event)) {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                        return@setOnTouchListener true
                    }
                    if (isOnClose) return@setOnTouchListener true
                    isOnClose = true
                    startCloseOnAnimation()
                    return@setOnTouchListener true
                }
            }

            return@setOnTouchListener false
        }
    }

    private fun drawRemainTimeLayout() {
        // The label is shown only when visiable equals "y" exactly. The comparison is
        // case-sensitive, and a null value fails.
        if (!TextUtils.equals(
                "y",
                mWebViewInfo.bannerDetail?.eventPeriod?.visiable
            )
        ) {
            return
        }

        val remainTimeTitle = mWebViewInfo.bannerDetail?.eventPeriod?.message
        val remainTime = mWebViewInfo.bannerDetail?.eventPeriod?.time

        // Both the message and the time must be non-blank. Otherwise the layout keeps the
        // visibility the XML gives it.
        if (remainTimeTitle.isNullOrBlank() || remainTime.isNullOrBlank()) return
        val remainTimeLayout: ConstraintLayout =
            mRoot.findViewById(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))
        remainTimeLayout.visibility = VISIBLE
        remainTimeTitleTextView.text = remainTimeTitle
        remainTimeTextView.text = remainTime
    }

    /**
     * Checks coordinates relative to the view against its measured size. The edges count as
     * inside: with a width of 100, x = 100 is inside and x = -1 is not.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) {
            return false
        }

        return !(e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    /**
     * Sizes the force text and the remaining-time text from the force button's measured height.
     * This can only happen after layout, so it waits for a pre-draw callback.
     */
    private fun setAutoTextSize() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // While the button has no height yet, the frame is drawn and the listener
                    // stays registered for the next pass.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }
                    if (viewTreeObserver.isAlive) {
                        // Removing the listener makes the sizing run once per call, and returning
                        // false then cancels this frame so it redraws with the new sizes.
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    val isTablet = resources.getBoolean(
                        mActivity.resources
                            .getIdentifier(
                                "com_galvivo_sdk_is_tablet",
                                "bool",
                                mActivity.packageName
                            )
                    )

                    val textRatio = if (isTablet) 0.55f else 0.46f
                    val remainRatio = if (isTablet) 0.9f else 0.86f

                    // Converts a pixel fraction of the button height to sp. Example on a phone:
                    // height 120 px × 0.46 = 55.2 px, and with a scaledDensity of 3 that is 18.4
                    // sp. The remaining-time text is then 18.4 × 0.86 ≈ 15.8 sp.
                    val textSize =
                        forceBtn.measuredHeight * textRatio / resources.displayMetrics.scaledDensity

                    forceTextView.textSize = textSize

                    val remainTextSize = textSize * remainRatio
                    remainTimeTitleTextView.textSize = remainTextSize
                    remainTimeTextView.textSize = remainTextSize
                    return false
                }
            })
        }
    }

    /**
     * Recomputes text sizes after a configuration change, once the new layout has measured the
     * force button.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setAutoTextSize()
    }

    /**
     * Builds the view tree. Because inflate is given this as the root, the layout is attached here
     * and mRoot refers to this view. The text views are looked up before drawRemainTimeLayout
     * writes to them, and drawOutline assigns forceBtn and forceTextView before setAutoTextSize's
     * callback reads them.
     */
    override fun onCreateView(url: String) {
        val viewContext = mActivity.getResourceContext()
        mRoot = inflate(
            viewContext,
            Resource.getLayoutId(viewContext, "promotion_view_banner"),
            this
        ) as PromotionView

        imageView =
            mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        mWebView = HiveWebView(mActivity)

        remainTimeTitleTextView =
            mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))

        setupImageView()

        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)

        setAutoTextSize()

        imageBannerInstance = this
        // INVISIBLE still lays out the children, so the force button gets a height for text sizing
        // while the banner stays hidden until show() finishes loading.
        visibility = INVISIBLE
    }

    /**
     * Discards the current children, rebuilds everything with mUrl (or an empty string when it is
     * null) and loads the image again.
     */
    override fun reCreate() {
        removeAllViewsInLayout()

        onCreateView(mUrl?:"")
        show()
    }

    /**
     * Returns the layout's own web view, kept GONE, since this banner renders an image instead.
     */
    override fun onCreateWebView(): HiveWebView {
        val mHiveWebView =
            mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView
        mHiveWebView.visibility = GONE
        return mHiveWebView
    }

    /**
     * If the animated drawable cannot be created, the icon keeps its current image, but the text
     * color still switches to the "on" color.
     */
    private fun startForceOnAnimation() {
        val drawableId =
            Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val drawable = AnimatedVectorDrawableCompat.create(
            mActivity, drawableId
        )
        if (drawable != null) {
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }
        forceTextView.setTextColor(
            Resource.getColor(
                mActivity,
                "com_galvivo_sdk_promotion_banner_force_text_on_color"
            )
        )
    }

    /**
     * Mirror of startForceOnAnimation, using the on-to-off drawable and the "off" text color.
     */
    private fun startForceOffAnimation() {
        val drawableId =
            Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val drawable = AnimatedVectorDrawableCompat.create(
            mActivity, drawableId
        )
        if (drawable != null) {
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }
        forceTextView.setTextColor(
            Resource.getColor(
                mActivity,
                "com_galvivo_sdk_promotion_banner_force_text_off_color"
            )
        )
    }

    /**
     * The close button has no label, so only its icon animates.
     */
    private fun startCloseOnAnimation() {
        val drawableId =
            Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val drawable = AnimatedVectorDrawableCompat.create(
            mActivity, drawableId
        )
        if (drawable != null) {
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }

    private fun startCloseOffAnimation() {
        val drawableId =
            Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val drawable = AnimatedVectorDrawableCompat.create(
            mActivity, drawableId
        )
        if (drawable != null) {
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }

    /**
     * Callbacks for image taps, which are debounced to one per MIN_CLICK_INTERVAL, and for a
     * successful image load.
     */
    interface PromotionViewImageBannerListener {
        fun onTouch(webViewInfo: WebViewInfo)
        fun onLoadingComplete(webViewInfo: WebViewInfo)
    }

    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        // A null argument is ignored, so this method cannot clear an existing listener.
        if (listener != null) {
            promotionViewImageViewBanner = listener
        }
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
    }

    companion object {
        /**
         * Minimum time between accepted image taps, in milliseconds, compared against
         * elapsedRealtime.
         */
        private const val MIN_CLICK_INTERVAL: Long = 1000
    }
}
