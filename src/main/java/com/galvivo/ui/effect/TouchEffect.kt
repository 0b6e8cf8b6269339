package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

/**
 * Press feedback for a view used as a button: while pressed, [backgroundColor] tints the
 * background (0 leaves it alone) and an ImageView's [imageColor] filter is shown at 46% alpha
 * (0 leaves the image alone). [eventListener] runs when the finger is lifted inside the view.
 * Disabled views get no touch events, so they neither react nor click.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(
    backgroundColor: Int = Color.argb(117, 0, 0, 0),
    imageColor: Int = 0,
    eventListener: (View) -> Unit
) {
    var originBackground: Drawable? = null
    var isPressedEffect = false

    fun showPressed(view: View, pressed: Boolean) {
        if (pressed == isPressedEffect) return
        isPressedEffect = pressed

        if (backgroundColor != 0) {
            if (pressed) {
                originBackground = view.background
                val background = view.background
                if (background == null) {
                    view.background = ColorDrawable(backgroundColor)
                } else {
                    // Mutated so that other views sharing the drawable keep their look.
                    view.background = background.constantState?.newDrawable(view.resources)?.mutate()?.apply {
                        setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP)
                    } ?: background
                }
            } else {
                view.background = originBackground
            }
        }

        if (imageColor != 0 && view is ImageView) {
            val color = if (pressed) {
                Color.argb((Color.alpha(imageColor) * 0.46f).toInt(), Color.red(imageColor), Color.green(imageColor), Color.blue(imageColor))
            } else {
                imageColor
            }
            view.setColorFilter(color)
        }
    }

    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> showPressed(view, true)
            MotionEvent.ACTION_MOVE -> showPressed(view, view.isInside(event))
            MotionEvent.ACTION_UP -> {
                val wasPressed = isPressedEffect
                showPressed(view, false)
                if (wasPressed && view.isInside(event)) {
                    eventListener(view)
                }
            }
            MotionEvent.ACTION_CANCEL -> showPressed(view, false)
        }
        true
    }
}

/**
 * Press feedback by transparency: [toAlpha] while pressed, [fromAlpha] otherwise. [eventListener]
 * runs when the finger is lifted inside the view.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setVisibleEffect(fromAlpha: Float = 1.0f, toAlpha: Float = 0.8f, eventListener: (View) -> Unit) {
    alpha = fromAlpha
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> view.alpha = toAlpha
            MotionEvent.ACTION_MOVE -> view.alpha = if (view.isInside(event)) toAlpha else fromAlpha
            MotionEvent.ACTION_UP -> {
                val wasPressed = view.alpha == toAlpha
                view.alpha = fromAlpha
                if (wasPressed && view.isInside(event)) {
                    eventListener(view)
                }
            }
            MotionEvent.ACTION_CANCEL -> view.alpha = fromAlpha
        }
        true
    }
}

private fun View.isInside(event: MotionEvent): Boolean =
    event.x >= 0 && event.y >= 0 && event.x <= width && event.y <= height
