/*
 * Adapts a finished AddSetInfo request for the caller's callback by passing the response,
 * converted to a ResultAPI, together with the request itself.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.galvivo.ResultAPI

internal class AddSetInfoCallback(val callback: (ResultAPI, AddSetInfo) -> Unit) : (AddSetInfo) -> Unit {

    @Suppress("ReplaceGetOrSet")
    override fun invoke(it: AddSetInfo) {
        callback(with(AuthV4Network) { it.response.toResultAPI() }, it)
    }
}
