/*
 * Lets a coroutine suspended on a maintenance dialog learn how the dialog closed. A plain dismiss
 * resumes it with true. A button action is first passed to onMaintenanceFail and then resumes it
 * with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class BlockedCountryDismissListener(
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        // Resuming a continuation that is already finished or cancelled throws, so the isActive
        // check keeps a second callback from crashing.
        if (cont.isActive) {
            cont.resume(true)
        }
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if (cont.isActive) {
            cont.resume(false)
        }
    }
}
