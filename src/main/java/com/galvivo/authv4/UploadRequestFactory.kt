/*
 * Supplies a new Upload protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.profileapi.Upload

class UploadRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Upload::class.java.newInstance()
    }
}
