/*
 * Adapts a finished UploadFile request for the caller's callback by passing the response,
 * converted to a ResultAPI, together with the request itself.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.galvivo.ResultAPI

internal class UploadFileCallback(val callback: (ResultAPI, UploadFile) -> Unit) : (UploadFile) -> Unit {

    @Suppress("ReplaceGetOrSet")
    override fun invoke(it: UploadFile) {
        callback(with(AuthV4Network) { it.response.toResultAPI() }, it)
    }
}
