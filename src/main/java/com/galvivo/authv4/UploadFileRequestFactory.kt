/*
 * Supplies a new UploadFile protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.profileapi.UploadFile

class UploadFileRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return UploadFile::class.java.newInstance()
    }
}
