package com.galvivo.ui.common.model

/**
 * Told once when a HiveUi view is closed, by its close button, the back key or the host activity
 * going away.
 */
interface OnClosedListener {
    fun onClosed()
}
