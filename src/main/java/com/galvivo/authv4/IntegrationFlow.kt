/*
 * Suspends on the provision integration request and returns its result, response and maintenance
 * list unchanged.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal suspend fun integrationFlow(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> =
    AuthV4Network.Provision.integration()
