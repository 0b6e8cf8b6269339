/*
 * Supplies a new AddDownload protocol request on every call, built by reflection through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.provision.AddDownload

class AddDownloadRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AddDownload::class.java.newInstance()
    }
}
