/*
 * Creates a new SaveDataDelete protocol request on every invoke, keeping no state between calls.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDelete

class DeleteSaveDataRequestFactory : () -> ProtocolRequest {
    override fun invoke() = SaveDataDelete()
}
