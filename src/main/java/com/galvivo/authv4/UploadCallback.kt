/*
 * Adapts a finished Upload request for the caller's callback by passing the response, converted to
 * a ResultAPI, together with the request.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.Upload
import com.galvivo.ResultAPI

internal class UploadCallback(val callback: (ResultAPI, Upload) -> Unit) : (Upload) -> Unit {

    @Suppress("ReplaceGetOrSet")
    override fun invoke(it: Upload) {
        callback(with(AuthV4Network) { it.response.toResultAPI() }, it)
    }
}
