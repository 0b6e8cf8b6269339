/*
 * Image button that plays one animated vector drawable when pressed and another when released, and
 * reports a click to a single listener. Each constructor stores the context and then calls
 * onCreateView. onCreateView reads the two drawable ids from the styleable attributes, falling
 * back to the default close-button up and down drawables, and installs a touch listener. That
 * listener keeps isOnClicked in step with whether a finger is down inside the view, so an
 * animation starts only when that state changes. A click is delivered only when a pressed touch is
 * released inside the bounds.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class HiveAnimationButton : AppCompatImageView {
    /*
     * Internal
     */
    internal var context: Context
    /**
     * Guards against restarting the same animation on every move event while the finger stays in
     * one state.
     */
    private var isOnClicked: Boolean = false
    private var onClickedListener: OnClickedListener? = null

    /*
     * Drawable resource id
     */
    @DrawableRes
    var onAnimationResourcesId: Int = 0
    /**
     * Both ids are 0 (Resources.ID_NULL) until onCreateView sets them; while an id is 0 its
     * animation is skipped and only logged.
     */
    @DrawableRes
    var offAnimationResourcesId: Int = 0

    /**
     * Constructors.
     */
    constructor(context: Context) : super(context) {
        this.context = context
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.context = context
        onCreateView(attrs, defStyleAttr)
    }

    /**
     * Internal methods
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        // Touch coordinates are relative to the view, so inside means 0..measuredWidth by
        // 0..measuredHeight, edges included; a null view counts as outside.
        v?.apply {
            if (e.x < 0 || e.y < 0 || e.x > measuredWidth || e.y > measuredHeight) return false
        } ?: return false
        return true
    }

    private fun offAnimation() {
        if (offAnimationResourcesId != Resources.ID_NULL) {
            // Each call creates and starts a new drawable instance from its first frame; if create
            // returns null the current image is left as it is.
            AnimatedVectorDrawableCompat.create(context, offAnimationResourcesId)?.apply {
                setImageDrawable(this)
                start()
            }
        } else {
            Logger.d("OffAnimation attribute is not set")
        }
    }

    private fun onAnimation() {
        if (onAnimationResourcesId != Resources.ID_NULL) {
            AnimatedVectorDrawableCompat.create(context, onAnimationResourcesId)?.apply {
                setImageDrawable(this)
                start()
            }
        } else {
            Logger.d("OnAnimation attribute is not set")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int) {
        try {
            context.obtainStyledAttributes(attrs, R.styleable.HiveAnimationButton, defStyleAttr, 0).apply {
                // getResourceId returns the fallback when the attribute is absent, which includes
                // the code-only constructor where attrs is null; if reading throws, both ids stay
                // 0.
                onAnimationResourcesId = getResourceId(R.styleable.HiveAnimationButton_OnAnimation, R.drawable.hive_default_popup_btn_close_up)
                offAnimationResourcesId = getResourceId(R.styleable.HiveAnimationButton_OffAnimation, R.drawable.hive_default_popup_btn_close_down)
                recycle()
            }
        } catch (e: Exception) {
            Logger.w("[HiveAnimationButton] onCreateView() \ne: ${e.message}")
        }

        val button = this
        setOnTouchListener { v: View?, e: MotionEvent ->
            e.apply {
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        // A repeated DOWN while already pressed changes nothing.
                        if (isOnClicked) {
                            return@apply
                        }
                        isOnClicked = true
                        onAnimation()
                    }
                    // Sliding out of the view turns the pressed look off without a click; sliding
                    // back in turns it on again.
                    MotionEvent.ACTION_MOVE -> {
                        if (isViewInside(v, e)) {
                            if (isOnClicked) {
                                return@apply
                            }
                            isOnClicked = true
                            onAnimation()
                        } else {
                            if (isOnClicked) {
                                isOnClicked = false
                                offAnimation()
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // If the finger already left the view, the off animation has already run
                        // and no click is sent.
                        if (!isOnClicked) {
                            return@apply
                        }
                        isOnClicked = false
                        offAnimation()
                        if (isViewInside(v, e)) {
                            // The callback runs 100 ms later on the UI thread through the view's
                            // handler, after the off animation has started.
                            button.postDelayed({ onClickedListener?.onClick() }, 100)
                            return@setOnTouchListener true
                        }
                    }
                    else -> return@setOnTouchListener false
                }
                return@setOnTouchListener true
            }
            // Reached when a branch exits with return@apply, which leaves only the apply block, so
            // DOWN, MOVE and UP are always consumed while any other action returns false.
            true
        }
    }

    /**
     * Interface
     */
    fun interface OnClickedListener {
        fun onClick()
    }

    /**
     * Public methods
     */
    fun setOnClickedListener(listener: OnClickedListener) {
        onClickedListener = listener
    }
}
