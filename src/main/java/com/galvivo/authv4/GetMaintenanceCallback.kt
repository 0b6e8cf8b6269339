/*
 * Turns a completed GetMaintenance request into a ResultAPI and a list of maintenance entries,
 * then passes both, with the request, to the caller's callback. The list is parsed only when the
 * response reports success and has a maintenance JSON array. In every other case the list stays
 * empty, so the callback never receives null.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class GetMaintenanceCallback(val callback: (ResultAPI, GetMaintenance, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) : (GetMaintenance) -> Unit {
    @Suppress("ReplaceGetOrSet")
    override fun invoke(it: GetMaintenance) {
        var resultAPI = with(AuthV4Network) { it.response.toResultAPI() }
        var maintenaceInfoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
        if (resultAPI.isSuccess) {
            try {
                val maintenanceJson = it.response.maintenanceInfoJSONArray
                if (maintenanceJson != null) {
                    maintenaceInfoList = with(AuthV4Network) { it.response.getMaintenanceInfoList(maintenanceJson) }
                }
            } catch (e: Exception) {
                val errMsg = "ResponseProvisionMaintenance Exception: ${e}, \n${AuthV4Network.Provision}"
                LoggerImpl.w(errMsg)
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild Maintenance data: $errMsg")
            }
        }
        callback(resultAPI, it, maintenaceInfoList)
    }
}
