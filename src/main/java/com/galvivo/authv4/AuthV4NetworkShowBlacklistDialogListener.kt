/*
 * Handles the two ways the blacklist maintenance dialog can close, and each path finishes the
 * hosting activity before reporting to the maintenance listener. A plain dismiss reports the
 * original result with a one-item list holding the blacklist info. A button dismiss maps the
 * action to its own result code and passes no info list.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog

class AuthV4NetworkShowBlacklistDialogListener(
    private val activity: Activity,
    private val blacklistInfo: AuthV4Impl.AuthV4MaintenanceInfoInternal,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val resultApi: ResultAPI
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        activity.finish()

        val infos = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
        infos.add(blacklistInfo)
        listener.onAuthV4Maintenance(resultApi, infos)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        activity.finish()

        // Any action other than OPEN_URL, DONE, EXIT or TIMEOVER falls to the default exit code;
        // for example, DONE yields AuthUserInBlacklistActionDone with an empty message.
        val rapi = when (buttonAction) {
            Auth.AuthMaintenanceActionType.OPEN_URL ->
                ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, "")

            Auth.AuthMaintenanceActionType.DONE ->
                ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, "")

            Auth.AuthMaintenanceActionType.EXIT ->
                ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, "")

            Auth.AuthMaintenanceActionType.TIMEOVER ->
                ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, "")

            else ->
                ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, "")
        }

        listener.onAuthV4Maintenance(rapi, null)
    }
}
