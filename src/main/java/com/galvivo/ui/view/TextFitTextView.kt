/*
 * Text view that, once setFitTextToBox(true) is called, searches for a text size that fills its
 * height, one step per draw. Each onDraw calls fit, which grows the size by 10 px until the last
 * baseline reaches the height, then shrinks it by 10 px while the text overflows, then applies one
 * final reduction to 85%. onSizeChanged resets the search.
 */
package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

class TextFitTextView : AppCompatTextView {
    internal var expanded = false
    internal var shrinkedSize = 0f
    internal var fit = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    protected fun fit(): Boolean {
        val height = height
        val lineCount = lineCount

        val rect = Rect()
        getLineBounds(0, rect)
        // baseline of the last line
        val lastLineBaseline = getLineBounds(lineCount - 1, rect)
        var textSize = getTextSize()
        if (!expanded && lastLineBaseline < height) { // if text is not full expanded
            textSize += 10f                           // increase text size and try again
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        } else {
            expanded = true
            if (lastLineBaseline > height && textSize >= 8f) { // if text size is more than view
                textSize -= 10f                                // decrease text size and try again
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            } else {
                // The first pass here sets 85% of the current size, for example 40 becomes 34;
                // once the size equals shrinkedSize, fit only returns false.
                if (shrinkedSize != textSize) {
                    shrinkedSize = textSize * 0.85f
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, shrinkedSize)
                    return false
                }
                return false
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (fit) {
            if (fit()) {
                // Each step that changed the size is drawn again at once.
                draw(canvas)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        expanded = false
        shrinkedSize = 0f
    }

    fun setFitTextToBox(fit: Boolean) {
        this.fit = fit
    }

    companion object {
        internal val TAG = "TextFitTextView"
    }
}
