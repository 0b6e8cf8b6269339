/*
 * Reports the result of a server maintenance check to an AuthV4MaintenanceListener, always posted
 * on the main-looper handler and logged under fApiName. Only a successful check with isShow set
 * and a non-empty info list shows maintenance dialogs, starting at index 0 through
 * createMaintenanceRunnable. In that case the listener is called only when a dialog is dismissed.
 * Every other case passes the original result and list straight through.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog

internal class MaintenanceCheckCallback(
  private val isShow: Boolean,
  private val fApiName: String,
  private val listener: AuthV4.AuthV4MaintenanceListener
) : (ResultAPI, GetMaintenance, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit {
  override fun invoke(
    resultApi: ResultAPI,
    getMaintenance: GetMaintenance,
    maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
  ) {
    // Sent before the success check, so the funnel event is logged even when the request failed or
    // no popup is shown.
    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

    if (resultApi.isSuccess) {
      if (isShow) {
        if (maintenanceInfoList.isNotEmpty()) {
          AuthV4Impl.mainLooperHandler.post(
            AuthV4Impl.createMaintenanceRunnable(0, maintenanceInfoList,
              object : MaintenanceDialog.OnDismissListener {
                // A plain dismiss keeps the original successful result.
                override fun onDismiss(dialog: DialogInterface) {
                  AuthV4Impl.mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
                  }
                }

                override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                  AuthV4Impl.mainLooperHandler.post {
                    // Each button action maps to its own result code; for example, TIMEOVER gives
                    // AuthV4MaintenanceTimeover_DoExit. DONE is the only mapped action whose code
                    // lacks the DoExit suffix, and any other value falls through to the default
                    // exit code.
                    val api = when (buttonAction) {
                      Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(
                        ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
                      Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(
                        ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
                      Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(
                        ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
                      Auth.AuthMaintenanceActionType.DONE -> ResultAPI(
                        ResultAPI.Code.AuthV4MaintenanceActionDone, "")
                      else -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
                    }
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
                    listener.onAuthV4Maintenance(api, maintenanceInfoList)
                  }
                }
              }))
        } else {
          // A successful check with an empty list has nothing to show, so the listener is called
          // directly.
          AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
            listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
          }
        }
      } else {
        AuthV4Impl.mainLooperHandler.post {
          LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
          listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
        }
      }
    } else {
      AuthV4Impl.mainLooperHandler.post {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
      }
    }
  }
}
