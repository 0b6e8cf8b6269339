package com.galvivo.promotion

import android.app.Activity

/**
 * Closing the engagement error dialog, by any of its buttons or by dismissal, finishes the activity
 * that hosts it.
 */
class EngagementErrorCloseListener(private val activity: Activity) : EngagementErrorDialog.EngagementErrorDialogListener {
    override fun onClose() {
        activity.finish()
    }
}
