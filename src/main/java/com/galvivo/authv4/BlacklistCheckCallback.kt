/*
 * Turns the result of a blacklist check into exactly one call to the AuthV4MaintenanceListener,
 * always posted through the main-looper handler. A failed request is reported as a network error
 * with no info. Otherwise a non-null info is wrapped in a one-element list. When isShow is set,
 * the blacklist dialog is shown first, and the listener hears back only once that dialog reports
 * its result.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class BlacklistCheckCallback(
  private val isShow: Boolean,
  private val listener: AuthV4.AuthV4MaintenanceListener,
  private val fApiName: String
) : (ResultAPI, Blacklist, AuthV4.AuthV4MaintenanceInfo?) -> Unit {
  override fun invoke(
    resultApi: ResultAPI,
    blacklist: Blacklist,
    info: AuthV4.AuthV4MaintenanceInfo?
  ) {
    // The original failure is replaced by a fixed network error code with an empty message, and no
    // callback log is written on this path.
    if (resultApi.isFailure) {
      AuthV4Impl.mainLooperHandler.post {
        listener.onAuthV4Maintenance(
          ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, ""),
          null
        )
      }
      return
    }

    if (info != null) {
      val list = ArrayList<AuthV4.AuthV4MaintenanceInfo>().apply {
        add(info)
      }
      if (isShow) {
        with(AuthV4Network) { blacklist.response.showBlacklistDialog(
          resultApi,
          object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(
              result: ResultAPI,
              maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?
            ) {
              AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                // The caller receives the dialog's result, but together with the one-element list
                // built above rather than the maintenanceInfo the dialog passes in.
                listener.onAuthV4Maintenance(result, list)
              }
            }
          }) }
      } else {
        AuthV4Impl.mainLooperHandler.post {
          LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
          listener.onAuthV4Maintenance(resultApi, list)
        }
      }
    } else {
      AuthV4Impl.mainLooperHandler.post {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
      }
    }
  }
}
