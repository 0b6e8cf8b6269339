/*
 * Logs the metadata-init-interaction step and returns the request's result, parsed response and
 * maintenance list; run only groups both statements into one expression.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal suspend fun getMetaDataFlow(): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> =
    run {
        LoggerImpl.i(AuthV4.TAG, "[Setup. /provision/metadata-init-interaction 통신]")
        AuthV4Network.Provision.getMetadataInitInteraction()
    }
