package com.galvivo.ui

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * Frame that clips its children to rounded corners whose radius scales with the frame's size.
 */
class RoundedCornerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var scaleBy = SCALE_BY_WIDTH
    private var referenceSize = 0f
    private var cornerSize = 0f

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius())
            }
        }
        clipToOutline = true
    }

    /**
     * The corner radius is [cornerSize] for a frame whose width ([scaleBy] 0) or height
     * ([scaleBy] 1) is [referenceSize], and grows in proportion, e.g. (0, 456, 8.5) on a frame
     * 912 px wide gives 17 px.
     */
    fun setScaledCornerSize(scaleBy: Int, referenceSize: Float, cornerSize: Float) {
        this.scaleBy = scaleBy
        this.referenceSize = referenceSize
        this.cornerSize = cornerSize
        invalidateOutline()
    }

    private fun cornerRadius(): Float {
        if (referenceSize <= 0f) return 0f
        val side = if (scaleBy == SCALE_BY_HEIGHT) height else width
        return cornerSize * side / referenceSize
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidateOutline()
    }

    companion object {
        private const val SCALE_BY_WIDTH = 0
        private const val SCALE_BY_HEIGHT = 1
    }
}
