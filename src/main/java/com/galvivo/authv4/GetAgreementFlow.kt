/*
 * Logs the get-agreement step, then suspends on the provision request and returns its result,
 * parsed agreement and maintenance list together.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal suspend fun getAgreementFlow(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
    LoggerImpl.i(AuthV4.TAG, "[Setup. provision/get-agreement 통신]")
    return AuthV4Network.Provision.getAgreement()
}
