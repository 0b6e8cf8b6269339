/*
 * Closes the activity hosting a maintenance dialog when the dialog is dismissed. It then either
 * posts the next entry of the maintenance list to the main-looper handler or, after the last
 * entry, passes the dismissal on to the wrapped listener. A dismissal through a button action
 * skips any remaining entries and goes straight to the wrapped listener.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog

internal class AuthV4ImplMaintenanceDismissListener(
    private val activity: Activity,
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener
): MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        activity.finish()
        // With a list of 3 and index 1, entry 2 is posted next; at index 2 the chain ends here.
        if (maintenanceInfoList.size > index + 1) {
            AuthV4Impl.mainLooperHandler.post(
                AuthV4Impl.createMaintenanceRunnable(
                    index + 1,
                    maintenanceInfoList,
                    listener
                )
            )
        } else {
            listener.onDismiss(dialog)
        }
    }

    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: Auth.AuthMaintenanceActionType
    ) {
        activity.finish()
        listener.onDismissWithButtonAction(dialog, buttonAction)
    }
}
