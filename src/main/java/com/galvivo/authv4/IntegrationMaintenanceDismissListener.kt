/*
 * Bridges a maintenance dialog to a suspended coroutine. The coroutine resumes with true on a
 * plain dismiss. On a button action it resumes with false, after the action is handed to
 * onMaintenanceFail.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class IntegrationMaintenanceDismissListener(
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        // The isActive check makes the continuation resume at most once, even if both callbacks
        // fire or the coroutine has already been cancelled.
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
