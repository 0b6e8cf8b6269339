/*
 * Builds and shows a popup that reports an engagement error. The message and button text come from
 * string resources, and an empty string is used when a lookup returns null. The close button, the
 * main button and the dismiss listener all report through the same listener's onClose. The dialog
 * is created once in init, and show() then posts its display to the main thread.
 */
package com.galvivo.promotion

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class EngagementErrorDialog(context: Context, listener: EngagementErrorDialogListener?) {
    private val engagementErrorDialog: HiveDefaultPopupDialog

    private var textMessage: String = Resource.getString("hive_promotion_ue_errordialog_message") ?: ""
    private var closeMessage: String = Resource.getString("hive_permission_ok") ?: ""

    interface EngagementErrorDialogListener {
        fun onClose()
    }

    init {
        // The cast turns the result of the chained button setters back into a
        // HiveDefaultPopupDialog.Builder so that setDismissListener can be called on it.
        engagementErrorDialog = (HiveDefaultPopupDialog.Builder(context)
                .setMessage(textMessage)
                .setCloseButton("") {
                    listener?.onClose()
                }
                .setMainButton(closeMessage) {
                    listener?.onClose()
                } as HiveDefaultPopupDialog.Builder)
                .setDismissListener {
                    listener?.onClose()
                }
                .create()
    }

    fun dismiss() {
        engagementErrorDialog.dismiss()
    }

    /**
     * Returns the result of Handler.post: true if the show runnable was queued on the main looper,
     * not whether the dialog was actually shown.
     */
    fun show(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            engagementErrorDialog.show()
        }
    }
}
