/*
 * Returns AuthV4Network's idp result, parsed response and provider type list unchanged.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Idp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal suspend fun idpFlow(): Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>> =
    AuthV4Network.idp()
