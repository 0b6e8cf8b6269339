/*
 * Text view that can draw with a fixed line height and can rewrap its own text at spaces using
 * measured pixel widths. onCreateView reads the forceLineBreak flag and a syncLineHeight
 * dimension; a non-zero height adjusts the line spacing through setSyncLineHeight. When
 * forceLineBreak is on, each onDraw calls forceLineBreak, which rebuilds the text with explicit
 * newlines and feeds it back through setText. lastMeasuredWidth and lastBrokenText record the last
 * run, so the rewrap does not repeat for the same width and text.
 */
package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.annotation.IntRange
import androidx.annotation.Px
import androidx.appcompat.widget.AppCompatTextView
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class HiveTextView : AppCompatTextView {
    /*
     * Properties
     */
    private var syncLineHeight = 0
    /**
     * Public so it can be switched after inflation; it is read on every draw.
     */
    var forceLineBreak = false
    private var lastMeasuredWidth = 0
    /**
     * Holds the output of the last rewrap; once setText has applied it, the current text equals it
     * and the check in forceLineBreak fails.
     */
    private var lastBrokenText: String? = null

    /**
     * Constructors.
     */
    constructor(context: Context) : super(context) { onCreateView(null, 0) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { onCreateView(attrs, 0) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { onCreateView(attrs, defStyleAttr) }

    /*
     * Methods
     */
    fun setSyncLineHeight(@IntRange(from =  0) @Px lineHeight: Int) {
        // lineHeight가 0보다 작을 경우 동기화 하지 않음
        if (lineHeight < 0) {
            return
        }

        // getFontMetricsInt(null) returns the font's recommended line spacing in px, and the
        // difference is added as extra spacing with multiplier 1; for example, spacing 40 and
        // lineHeight 48 add 8 px per line, while equal values leave the spacing unchanged.
        paint.getFontMetricsInt(null).apply {
            if (lineHeight != this) {
                setLineSpacing((lineHeight - this).toFloat(), 1f)
            }
        }
    }

    private fun forceLineBreak() {
        val measuredWidth = measuredWidth

        // setText below triggers another draw; running only when the width or text changes keeps onDraw
        // from rewrapping on every frame.
        if (lastMeasuredWidth != measuredWidth || text.toString() != lastBrokenText) {
            lastMeasuredWidth = measuredWidth

            val resultText = StringBuilder()
            val currentLine = StringBuilder()
            val firstCharacterLength = 0
            var lastCharacterLength = 0

            val text = text
            // Splits on single spaces only, so consecutive spaces yield empty words.
            val splitText = text.split(" ")
            var available: Int

            splitText.forEach {
                // Taken for the first word, and again only after an overlong word that filled its
                // last row exactly; a first word wider than the view is emitted with no newline.
                if (currentLine.isEmpty() && lastCharacterLength == firstCharacterLength) {
                    currentLine.append(it)
                    val currentLineLength = paint.measureText(currentLine.toString()).toInt()
                    if (currentLineLength > measuredWidth) {
                        resultText.append(currentLine.toString())
                        currentLine.clear()
                        // Overlong words are left for the TextView to wrap, and the width of their
                        // last row is kept to shorten the next line; for example, a 700 px word in
                        // a 300 px view leaves 100.
                        lastCharacterLength = currentLineLength % measuredWidth
                    }
                    return@forEach
                }
                // Room left on the row after any overlong remainder and the words already placed;
                // with the 100 px remainder above, a 300 px view leaves 200.
                available = measuredWidth - lastCharacterLength - paint.measureText(currentLine.toString()).toInt()
                // The comparison is strict, so a word whose width with its leading space exactly
                // equals the room starts a new line.
                if (available > paint.measureText(" $it").toInt()) {
                    currentLine.append(" ").append(it)
                } else {
                    currentLine.append("\n")
                    resultText.append(currentLine.toString())
                    currentLine.clear()
                    val newCharacterLength = paint.measureText(it).toInt()
                    // A word wider than the view goes straight to the result and sets a new
                    // remainder; otherwise it starts the next line with no remainder.
                    if (measuredWidth < newCharacterLength) {
                        resultText.append(it)
                        lastCharacterLength = newCharacterLength % measuredWidth
                    } else {
                        lastCharacterLength = firstCharacterLength
                        currentLine.append(it)
                    }
                }
            }

            // add remain buffer string to result.
            if (currentLine.length > 0) {
                resultText.append(currentLine.toString())
                currentLine.clear()
            }
            // Recorded before setText, so the comparison on the following draw matches the newly
            // set text.
            lastBrokenText = resultText.toString()
            setText(resultText.toString())
        }
    }

    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int) {
        try {
            context.obtainStyledAttributes(attrs, R.styleable.HiveTextView, defStyleAttr, 0).apply {
                forceLineBreak = getBoolean(R.styleable.HiveTextView_forceLineBreak, false)
                // getDimension returns pixels as a float, truncated here; 0 means the attribute
                // was absent, and the line height is then left alone.
                syncLineHeight = getDimension(R.styleable.HiveTextView_syncLineHeight, 0f).toInt()
                recycle()
            }
        } catch (e: Exception) {
            Logger.w("[HiveTextView] onCreateView() \ne: ${e.message}")
        }

        // apply sync line height
        if (syncLineHeight != 0) setSyncLineHeight(syncLineHeight)
    }

    /*
     * @override View
     */
    override fun onDraw(canvas: Canvas?) {
        // Wrapping runs after this frame is drawn, so rewrapped text appears on the following
        // draw.
        super.onDraw(canvas)
        // force line break
        if (forceLineBreak) forceLineBreak()
    }
}
