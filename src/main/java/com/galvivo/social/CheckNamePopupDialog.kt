package com.galvivo.social

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.ui.Resource

/**
 * Tells the user that the market's real-name check did not pass and asks whether to check again.
 * onClose gets true for "check again" and false when the user declines or backs out; it is called
 * once.
 */
internal class CheckNamePopupDialog(
    activity: Activity,
    private val onClose: (retry: Boolean) -> Unit
) {
    private var isClosed = false

    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setMessage(Resource.getString(activity, "hive_social_check_real_name_message") ?: "")
        .setPositiveButton(android.R.string.ok) { _, _ -> close(true) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> close(false) }
        .setOnCancelListener { close(false) }
        .create()

    private fun close(retry: Boolean) {
        if (isClosed) return
        isClosed = true
        onClose(retry)
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
