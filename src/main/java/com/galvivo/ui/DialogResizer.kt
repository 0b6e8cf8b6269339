package com.galvivo.ui

import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Keeps the content of a full-screen dialog above the soft keyboard. Full-screen windows are not
 * resized for the keyboard by the system, so the content height is set to the visible part of
 * the window while the keyboard covers more than a quarter of it. Listens between [start] and
 * [stop]; starts on creation.
 */
class DialogResizer(private val dialog: Dialog) {

    private var isStarted = false
    private var usableHeightPrevious = 0

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { resize() }

    init {
        start()
    }

    fun start() {
        if (isStarted) return
        val decorView = dialog.window?.decorView ?: return
        decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        isStarted = true
    }

    fun stop() {
        if (!isStarted) return
        dialog.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        isStarted = false
    }

    private fun content(): View? =
        (dialog.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)

    private fun resize() {
        val content = content() ?: return
        val visible = Rect()
        content.getWindowVisibleDisplayFrame(visible)
        val usableHeight = visible.bottom - visible.top
        if (usableHeight == usableHeightPrevious) return
        usableHeightPrevious = usableHeight

        val fullHeight = content.rootView.height
        val keyboardHeight = fullHeight - usableHeight
        val params = content.layoutParams ?: return
        params.height = if (keyboardHeight > fullHeight / 4) usableHeight else ViewGroup.LayoutParams.MATCH_PARENT
        content.layoutParams = params
    }
}
