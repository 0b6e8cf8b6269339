/*
 * Connects the maintenance dialog to the suspended agreement step. A plain dismiss continues into
 * agreement processing with the same continuation. A dismiss through a button reports the button's
 * action and resumes with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.Auth
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class MaintenanceDismissListener(
    private val responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // The continuation is handed on without being resumed, and processAgreement then has to
        // complete it.
        AuthV4Impl.processAgreement(responseProvisionGetAgreement, cont)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)

        // The isActive guard stops a resume on a continuation that has already finished, since
        // resuming twice throws.
        if (cont.isActive) cont.resume(false)
    }
}
