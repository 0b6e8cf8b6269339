/*
 * Adapts a (ResultAPI) -> Unit callback to AuthV4ShowDeviceManagementListener, logging the result
 * and passing it unchanged to onAuthV4ShowDeviceManagement on the invoking thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class ShowDeviceManagementCallback(private val listener: AuthV4.AuthV4ShowDeviceManagementListener): ((ResultAPI) -> Unit) {

    override fun invoke(resultAPI: ResultAPI) {
        LoggerImpl.i("[showDeviceManagement] show: $resultAPI")
        listener.onAuthV4ShowDeviceManagement(resultAPI)
    }

}
