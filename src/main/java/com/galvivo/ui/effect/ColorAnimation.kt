package com.galvivo.ui.effect

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Fades a view's colour between [prevColor] and [targetColor] over [duration] ms: the text colour
 * of a TextView, the colour filter of an ImageView, the background colour of any other view.
 */
class ColorAnimation(private val view: View, private val prevColor: Int, private val targetColor: Int, private val duration: Long) {

    private var currentColor = prevColor
    private var animator: ValueAnimator? = null

    /** Animates from the current colour to [targetColor]. */
    fun startChangeAnimation() = animateTo(targetColor)

    /** Animates from the current colour back to [prevColor]. */
    fun startReverseAnimation() = animateTo(prevColor)

    private fun animateTo(color: Int) {
        animator?.cancel()
        animator = ValueAnimator.ofObject(ArgbEvaluator(), currentColor, color).apply {
            duration = this@ColorAnimation.duration
            addUpdateListener { applyColor(it.animatedValue as Int) }
            start()
        }
    }

    private fun applyColor(color: Int) {
        currentColor = color
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            else -> view.setBackgroundColor(color)
        }
    }
}
