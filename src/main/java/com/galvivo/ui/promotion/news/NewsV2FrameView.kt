/*
 * Shows a framed news page on top of NewsV2View: a web view inside a rounded-corner container, a
 * back button, and a bottom "force" strip. Touching the strip plays on and off vector animations
 * and switches the text color. Releasing inside the strip tells NewsV2Activity's static
 * forceListener the current data type, then finishes the activity. When isForced is true the strip
 * is invisible; otherwise the rounded view is padded at the bottom by the strip's measured height.
 * isForced is saved as a string in SavedState, and restoring it rebuilds the back button and
 * strip.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.view.AbsSavedState
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.ui.HiveWebView
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.RoundedCornerView
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton

import org.json.JSONObject

internal class NewsV2FrameView constructor(activity: Activity, var isForced: Boolean = true,
                                                                      url: String = "", basePostData: JSONObject? = null, showBackButton: Boolean = true)
    : NewsV2View(activity, url, basePostData,showBackButton){
    init {
        viewType = ViewType.FrameView
        initialize()
    }

    /**** UI  */
    lateinit var roundedCornerView: RoundedCornerView
    /**
     * Container of the force strip; when isForced is false its measured height becomes the rounded
     * view's bottom padding.
     */
    lateinit var bottomLayout: ConstraintLayout
    private lateinit var backBtn: AppCompatImageView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: AppCompatTextView
    /**** UI  */


    private var isOnForce = false
    /**
     * Wires back_imageView to onBackPressed; INVISIBLE rather than GONE keeps the button's space
     * in the layout when showBackButton is false.
     */
    private fun initBackButton() {
        val button = rootView.findViewById<View>(R.id.back_imageView) as HiveAnimationButton
        button.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                onBackPressed()
            }
        })
        button.setVisibility(if (showBackButton) View.VISIBLE else View.INVISIBLE)
        backBtn = button
    }

    /**
     *
     *  강제로 하단에 나타나는 버튼
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initForceLayout() {
        // Uses INVISIBLE, not GONE, so the strip keeps its place in the layout when forced.
        bottomLayout.setVisibility(if (isForced) View.INVISIBLE else View.VISIBLE)
        val viewTreeObserver = bottomLayout.getViewTreeObserver()
        if (viewTreeObserver.isAlive) {
            // measuredHeight is still 0 before layout, so the padding is applied in the first
            // global-layout callback, and the listener then removes itself so it runs once.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Ensure you call it only once :
                    if (viewTreeObserver.isAlive) {
                        // removeOnGlobalLayoutListener exists from API 16; older versions only
                        // have the deprecated removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= 16) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } else {
                            viewTreeObserver.removeGlobalOnLayoutListener(this)
                        }
                    }
                    if (!isForced) {
                        roundedCornerView.setPadding(0, 0, 0, bottomLayout.getMeasuredHeight())
                    }
                }
            })
        }
        // Text size is screen height times a resource percentage, in pixels, divided by
        // scaledDensity to get the sp unit that setTextSize(float) expects. For example, 1920 px ×
        // 0.02 = 38.4 px, and with a scaledDensity of 3 that gives 12.8 sp.
        val size = Util.getScreenSize(activity)
        val persent = Util.getFloat(activity, "promotion_news_force_textView_height_percent")
        val textSize = size.y * persent / resources.displayMetrics.scaledDensity
        forceTextView.setTextSize(textSize)

        forceTextView.setText(Resource.getString("hive_promotion_style_banner"))

        val touchListener = View.OnTouchListener { v, event ->
            when (event.action) {
                // Press: starts the "on" animation unless it is already on.
                MotionEvent.ACTION_DOWN -> {
                    if (isOnForce) {
                        return@OnTouchListener true
                    }
                    isOnForce = true
                    startForceOnAnimation()
                }
                // Release: does anything only if still on. It turns the strip off, and if the
                // finger is inside it posts a task 100 ms later. That task, when the host is a
                // NewsV2Activity, reports data.type to the listener if one is set and finishes the
                // activity.
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                        if (isViewInside(v, event)) {
                            postDelayed(Runnable {
                                if (activity is NewsV2Activity) {
                                    val forceListener: NewsV2Activity.ForceListener? = NewsV2Activity.forceListener
                                    if (forceListener != null) {
                                        forceListener.onClickedForceButton((activity as NewsV2Activity).data.type)
                                    }
                                    (activity as NewsV2Activity).finish()
                                }
                            }, 100)
                        }
                    }
                }
                // Drag: leaving the strip turns it off, so a later release does not fire. Coming
                // back in turns it on again.
                MotionEvent.ACTION_MOVE -> {
                    if (!isViewInside(v, event)) {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            return@OnTouchListener true
                        }
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                else -> return@OnTouchListener false
            }
            // Handled actions consume the event; any other action falls through as unhandled
            // above.
            true
        }
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener(touchListener)
    }

    /**
     * Event coordinates are relative to the touched view, and both edges count as inside. With a
     * width of 300, x = 0 and x = 300 are inside, while x = -1 and x = 301 are outside.
     */
    private fun isViewInside(view: View?, event: MotionEvent): Boolean {
        if (view == null) return false
        if (event.x < 0 || event.y < 0) return false
        return if (event.x <= view.measuredWidth && event.y <= view.measuredHeight) true else false
    }

    /**
     * Shows the on-to-off animated vector (the image is left unchanged if it cannot be created)
     * and sets the text to the theme's newsOffColor, falling back to black. The TypedArray is
     * recycled right after the color is read.
     */
    private fun startForceOffAnimation() {
        val resId: Int = Resource.getDrawableId(activity, "promotion_news_force_from_on_to_off")
        val drawableAnimation = AnimatedVectorDrawableCompat.create(activity, resId)
        if (drawableAnimation != null) {
            forceBtn.setImageDrawable(drawableAnimation)
            drawableAnimation.start()
        }
        val a: TypedArray = activity.theme.obtainStyledAttributes(R.styleable.NewsColorSytle)
        val resourceNameColor = a.getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK)
        a.recycle()
        forceTextView.setTextColor(resourceNameColor)
    }

    /**
     * Mirror of startForceOffAnimation, using the off-to-on drawable and newsOnColor.
     */
    private fun startForceOnAnimation() {
        val resId: Int = Resource.getDrawableId(activity, "promotion_news_force_from_off_to_on")
        val drawableAnimation = AnimatedVectorDrawableCompat.create(activity, resId)
        if (drawableAnimation != null) {
            forceBtn.setImageDrawable(drawableAnimation)
            drawableAnimation.start()
        }
        val a: TypedArray = activity.theme.obtainStyledAttributes(R.styleable.NewsColorSytle)
        val resourceNameColor = a.getColor(R.styleable.NewsColorSytle_newsOnColor, Color.BLACK)
        a.recycle()
        forceTextView.setTextColor(resourceNameColor)
    }

    /**
     * Re-runs the button and strip setup so that visibility and padding follow an isForced value
     * that has just been restored.
     */
    private fun updateView() {
        initBackButton()
        initForceLayout()
    }

    /**
     * Inflates news_frame_view into this view and binds the child views. It hands the web view to
     * the base class and sets up the buttons. It then sets the rounded corners with different
     * arguments for portrait and landscape.
     */
    override fun onCreateView() {
        val viewGroup = View.inflate(activity, R.layout.news_frame_view, this) as ViewGroup
        roundedCornerView = viewGroup.findViewById<RoundedCornerView>(R.id.rounded_corner)
        bottomLayout = viewGroup.findViewById<ConstraintLayout>(R.id.contentLayout_bottom)
        setWebView(viewGroup.findViewById<HiveWebView>(R.id.webView))
        forceTextView = findViewById<AppCompatTextView>(R.id.forceTextView)
        forceBtn = findViewById<AppCompatImageView>(R.id.forceBtn)
        initBackButton()
        initForceLayout()

        if (Util.isPortrait(activity)) {
            roundedCornerView.setScaledCornerSize(
                    1,
                    439f,
                    8.5f
            )
        } else {
            roundedCornerView.setScaledCornerSize(
                    0,
                    456f,
                    8.5f
            )
        }
    }

    /**
     * Only a SavedState carries isForced. A null string restores true; otherwise toBoolean gives
     * true only for "true", ignoring case.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            val savedState = state
            super.onRestoreInstanceState(savedState.getSuperState())
            isForced = savedState.isForced?.toBoolean() ?: true
            updateView()
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * When the superclass has no state to save, null is returned and isForced is not kept.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val onSaveInstanceState: Parcelable? = super.onSaveInstanceState()
        if (onSaveInstanceState == null) {
            return null
        } else {
            val savedState = SavedState(onSaveInstanceState)
            savedState.isForced = isForced.toString()
            return savedState
        }
    }

    /**
     * Carries isForced through a Parcel as a nullable string after the superclass state; the
     * Parcel constructor must read fields in the same order writeToParcel writes them.
     */
    class SavedState : AbsSavedState {
        var isForced: String? = null

        constructor(superState: Parcelable) : super(superState) {}
        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            isForced = source.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(isForced)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<SavedState> = object: Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }

                override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                    return SavedState(source, loader)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

}
