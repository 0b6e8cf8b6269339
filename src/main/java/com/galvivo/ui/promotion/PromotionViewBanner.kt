/*
 * Shows a promotion banner: a web view that cannot be scrolled and is scaled to the screen, plus a
 * force button and a close button with custom touch handling. onCreateView inflates the layout
 * into this view, loads the URL, binds the buttons and schedules text sizing. Binding must come
 * first because the sizing callback reads the lateinit force button. Each button keeps its own
 * pressed flag and swaps an animated drawable on press and release. A release inside a button
 * fires the shared buttonClickedListener after 300 ms and then clears it, so once either button
 * has fired, neither fires again unless a listener is set anew.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.getResourceContext
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

@SuppressLint("ViewConstructor")
class PromotionViewBanner(
        activity: Activity,
        webViewInfo: PromotionView.WebViewInfo,
        showAlways: String
) : PromotionView(activity, webViewInfo, showAlways) {

    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    /**
     * True while a touch on the force area is held inside it; it decides which animation plays
     * when the finger leaves or lifts.
     */
    private var isOnForce = false

    private lateinit var closeBtn: AppCompatImageView
    private var isOnClose = false

    override fun onCreateView(url: String) {
        // Inflating with this view as root returns the root, so mRoot is this banner itself; the
        // layout is looked up by name through the resource context.
        mRoot = View.inflate(mActivity.getResourceContext(), Resource.getLayoutId(mActivity.getResourceContext(), "promotion_view_banner"), this) as PromotionView

        mUrl = url

        showWebView(mUrl ?: "")
        drawOutline(super.mWebViewInfo)
        setAutoTextSize()
    }

    override fun onCreateWebView(): HiveWebView {
        val webView = mRoot.findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // Consume move events so the banner content cannot be scrolled
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> true
                    else -> false
                }
            }
        }

        // The loading spinner is bound together with the web view and stored in the inherited
        // field.
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        return webView
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceBtnLayout = findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))

        // A DOWN, or a MOVE back inside the area, while not pressed falls through the when to the
        // code below, which sets the flag and plays the on animation. A MOVE outside while pressed
        // turns the press off. An UP while pressed turns it off and fires the action only if the
        // finger is still inside. DOWN, MOVE and UP are always consumed; any other action returns
        // false.
        forceBtnLayout.setOnTouchListener { v: View, e: MotionEvent ->
            when (e.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (!isViewInside(v, e)) {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                        return@setOnTouchListener true
                    }

                    if (isOnForce) {
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_DOWN -> {
                    if (isOnForce) {
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()

                        if (isViewInside(v, e)) {
                            // Runs 300 ms after release, while the off animation plays. onForce
                            // gets the web view type and pid, then onClose follows, and the
                            // listener is nulled so a second quick release cannot fire again.
                            postDelayed({
                                if (buttonClickedListener != null) {
                                    buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                                    buttonClickedListener?.onClose()
                                    buttonClickedListener = null
                                }
                            }, 300)
                            return@setOnTouchListener true
                        }
                    }

                    return@setOnTouchListener true
                }
                else -> return@setOnTouchListener false
            }

            isOnForce = true
            startForceOnAnimation()
            return@setOnTouchListener true
        }

        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))

        // The close button uses the same press logic as the force area, tracked by isOnClose, but
        // a release inside sends only onClose.
        closeBtn.setOnTouchListener { v: View, e: MotionEvent ->
            when (e.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (!isViewInside(v, e)) {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                        return@setOnTouchListener true
                    }

                    if (isOnClose) {
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_DOWN -> {
                    if (isOnClose) {
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()

                        if (isViewInside(v, e)) {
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

                else -> return@setOnTouchListener false
            }

            isOnClose = true
            startCloseOnAnimation()
            return@setOnTouchListener true
        }
    }

    override fun showWebView(url: String) {
        super.showWebView(url)

        val screenSize = Util.getScreenSize(mActivity)
        val isTablet = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))

        // The initial scale is a percentage computed in integer math, multiplying before dividing.
        // A phone 1080 px wide gives 1080 * 95 / 480 = 213, and a tablet 1952 px tall gives 1952 *
        // 30 / 976 = 60. Tablets are detected through a bool resource looked up by name in the
        // host package.
        mWebView.setInitialScale(if (isTablet) {
            screenSize.y * 30 / 976
        } else {
            screenSize.x * 95 / 480
        })
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        // Event coordinates are relative to the view, so inside means within 0 to the measured
        // width and 0 to the measured height, edges included; a null view counts as outside.
        return v != null
                && !(e.x < .0f || e.y < .0f || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    private fun setAutoTextSize() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener{
                override fun onPreDraw(): Boolean {
                    // The height is 0 until the force button has been measured; returning true
                    // lets this frame draw and keeps the listener for the next one.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    val scale = if (resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))) 0.55f else 0.46f
                    // The text height is a fraction of the button height, converted from px to sp.
                    // A 100 px phone button with scaledDensity 2 gives 100 * 0.46 / 2 = 23 sp.
                    val sp = (forceBtn.measuredHeight.toFloat() * scale) / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = sp
                    // Returning false cancels this draw, so the next frame is drawn with the new
                    // text size.
                    return false
                }
            })
        }
    }

    private fun startCloseOffAnimation() {
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down"))
        // create can return null, and then the image stays as it was; the force variants still
        // change the text colour.
        if (drawable != null) {
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }

    private fun startCloseOnAnimation() {
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up"))
        if (drawable != null) {
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }

    private fun startForceOffAnimation() {
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off"))
        if (drawable != null) {
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }
        forceTextView.apply {
            setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
        }
    }

    private fun startForceOnAnimation() {
        val drawable = AnimatedVectorDrawableCompat.create(mActivity, Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on"))
        if (drawable != null) {
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }
        forceTextView.apply {
            setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The sizing listener removed itself after its first run, so it is registered again to
        // size the text from the button's next measured height.
        setAutoTextSize()
    }
}
