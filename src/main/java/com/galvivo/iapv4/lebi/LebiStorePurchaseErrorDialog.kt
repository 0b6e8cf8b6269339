package com.galvivo.iapv4.lebi

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

/**
 * Tells the user that Lebi needs an account synced to HIVE. The callback runs once the dialog is
 * dismissed, whether by its button or by cancelling it.
 */
class LebiStorePurchaseErrorDialog(context: Context, callback: () -> Unit) {

    private val errorDialog: HiveDefaultPopupDialog = HiveDefaultPopupDialog.Builder(context).apply {
        setTitle(Resource.getString("hive_lebistore_purchase_error_dialog_title") ?: "")
        setMessage(Resource.getString("hive_lebistore_purchase_error_dialog_message") ?: "")
        setMainButton(Resource.getString("hive_lebistore_purchase_error_dialog_btn") ?: "") {}
        setDismissListener { callback() }
    }.create()

    fun show() {
        // Posted to the main looper so show() may be called from any thread.
        Handler(Looper.getMainLooper()).post {
            errorDialog.show()
        }
    }

    fun dismiss() {
        errorDialog.dismiss()
    }
}
