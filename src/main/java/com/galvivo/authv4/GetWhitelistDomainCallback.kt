/*
 * Adapts a finished GetWhitelistDomain request for the caller's callback by passing the response,
 * converted to a ResultAPI, together with the request itself.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.galvivo.ResultAPI

internal class GetWhitelistDomainCallback(val callback: (ResultAPI, GetWhitelistDomain) -> Unit) : (GetWhitelistDomain) -> Unit {

    @Suppress("ReplaceGetOrSet")
    override fun invoke(it: GetWhitelistDomain) {
        callback(with(AuthV4Network) { it.response.toResultAPI() }, it)
    }
}
