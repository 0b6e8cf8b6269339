/*
 * Frame layout that paints a rounded-rectangle drop shadow as its background bitmap.
 * initAttributes reads the corner radius, x and y offsets, shadow colour and blur radius, using
 * named default resources when attributes are absent. initView then pads the content by blur
 * radius plus offset so children sit inside the shadow area. The bitmap is rebuilt at the current
 * size in onSizeChanged, or in onLayout after invalidateShadow sets mForceInvalidateShadow; both
 * paths clear that flag, so one request yields one rebuild. setBackgroundCompat always passes a
 * transparent fill colour.
 */
package com.galvivo.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import kotlin.math.abs

class ShadowLayout: FrameLayout {
    /*
     * Values.
     */
    private var mCornerRadius = 0f
    private var mDy = 0f
    private var mDx = 0f
    private var mShadowColor = 0
    private var mShadowRadius = 0f

    /*
     * Flags
     */
    private var mInvalidateShadowOnSizeChanged = true
    /**
     * Set by invalidateShadow and cleared by whichever of onSizeChanged or onLayout rebuilds first
     * in the next layout pass.
     */
    private var mForceInvalidateShadow = false

    /**
     * Constructors.
     */
    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    /*
     * Internal method
     */
    private fun createShadowBitmap(shadowWidth: Int, shadowHeight: Int, cornerRadius: Float, shadowRadius: Float, dx: Float, dy: Float, shadowColor: Int, fillColor: Int): Bitmap {
        // ARGB_8888 stores every channel, so the colour channels of fillColor and shadowColor are
        // kept.
        val output: Bitmap = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)

        // The rectangle is inset by the blur radius and then by the absolute offsets on both
        // sides, so the shape shrinks symmetrically whichever way the shadow points; for example,
        // 200x100 with radius 10 and dy 4 gives top 14 and bottom 86.
        with(RectF(shadowRadius, shadowRadius, shadowWidth - shadowRadius, shadowHeight - shadowRadius)) rect@{
            if (dy > 0) {
                top += dy
                bottom -= dy
            } else if (dy < 0) {
                top += abs(dy)
                bottom -= abs(dy)
            }

            if (dx > 0) {
                left += dx
                right -= dx
            } else if (dx < 0) {
                left += abs(dx)
                right -= abs(dx)
            }

            with(Paint()) {
                isAntiAlias = true
                color = fillColor
                style = Paint.Style.FILL
                // The shadow layer is left off when rendering in the layout editor.
                if (!isInEditMode) {
                    setShadowLayer(shadowRadius, dx, dy, shadowColor)
                }
                canvas.drawRoundRect(this@rect, cornerRadius, cornerRadius, this)
            }
        }

        return output
    }

    private fun getTypedArray(context: Context, attributeSet: AttributeSet?, attr: IntArray): TypedArray {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val attr = context.obtainStyledAttributes(attrs, R.styleable.ShadowLayout) ?: return
        // Maps attribute names to styleable indices; when a name is missing from the map, the
        // literal index 0 to 4 is used instead.
        val declareStyleableIntIndexArray = Resource.getResourceDeclareStyleableIntIndexArray(context, "ShadowLayout")

        try {
            // Fallback values come from dimension and colour resources looked up by name in the
            // app's package.
            mCornerRadius = attr.getDimension(declareStyleableIntIndexArray["ShadowLayout_sl_cornerRadius"] ?: 0, resources.getDimension(context.resources.getIdentifier("com_galvivo_sdk_default_corner_radius", "dimen", context.packageName)))
            mDx = attr.getDimension(declareStyleableIntIndexArray["ShadowLayout_sl_dx"] ?: 1, 0f)
            mDy = attr.getDimension(declareStyleableIntIndexArray["ShadowLayout_sl_dy"] ?: 2, 0f)
            mShadowColor = attr.getColor(declareStyleableIntIndexArray["ShadowLayout_sl_shadowColor"] ?: 3, resources.getColor(context.resources.getIdentifier("com_galvivo_sdk_default_shadow_color", "color", context.packageName)))
            mShadowRadius = attr.getDimension(declareStyleableIntIndexArray["ShadowLayout_sl_shadowRadius"] ?: 4, resources.getDimension(context.resources.getIdentifier("com_galvivo_sdk_default_shadow_radius", "dimen", context.packageName)))
        } finally {
            attr.recycle()
        }
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        initAttributes(context, attrs)
        // Padding is truncated to whole pixels; for example, radius 8.5 with dx -2 gives 10 px on
        // the left and right.
        val xPadding = (mShadowRadius + abs(mDx)).toInt()
        val yPadding = (mShadowRadius + abs(mDy)).toInt()
        setPadding(xPadding, yPadding, xPadding, yPadding)
    }

    private fun setBackgroundCompat(w: Int, h: Int) {
        with(createShadowBitmap(w, h, mCornerRadius, mShadowRadius, mDx, mDy, mShadowColor, Color.TRANSPARENT)) {
            with(BitmapDrawable(resources, this)) {
                // API 16 and below use the older setter.
                if (Build.VERSION.SDK_INT <= 16) {
                    setBackgroundDrawable(this)
                } else {
                    background = this
                }
            }
        }
    }

    /**
     * Public methods
     */
    fun invalidateShadow() {
        // requestLayout makes the next layout pass run onLayout, where the flag forces a rebuild
        // at the current size even when the size has not changed.
        mForceInvalidateShadow = true
        requestLayout()
        invalidate()
    }

    /*
     * @override
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (mForceInvalidateShadow) {
            mForceInvalidateShadow = false
            setBackgroundCompat(right - left, bottom - top)
        }
    }

    /**
     * Returning 0 stops the background bitmap's size from acting as a minimum, so the view can
     * measure smaller than its last shadow bitmap.
     */
    override fun getSuggestedMinimumWidth(): Int {
        return 0
    }

    override fun getSuggestedMinimumHeight(): Int {
        return 0
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Bitmap creation needs positive dimensions, so an empty size keeps the old background.
        if (w <= 0 || h <= 0) return
        // With mInvalidateShadowOnSizeChanged true, the default, every size change rebuilds; when
        // it is false, only the first size or a forced request does.
        if (background == null || mInvalidateShadowOnSizeChanged || mForceInvalidateShadow) {
            mForceInvalidateShadow = false
            setBackgroundCompat(w, h)
        }
    }

    /**
     * Pass false to keep the existing shadow bitmap across size changes; invalidateShadow still
     * forces a rebuild.
     */
    fun setInvalidateShadowOnSizeChanged(invalidateShadowOnSizeChanged: Boolean) {
        mInvalidateShadowOnSizeChanged = invalidateShadowOnSizeChanged
    }
}
