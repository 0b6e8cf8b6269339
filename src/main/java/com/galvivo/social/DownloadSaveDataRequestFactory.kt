/*
 * Returns a newly built SaveDataDownload protocol request every time the factory is called as a
 * function.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDownload

class DownloadSaveDataRequestFactory : () -> ProtocolRequest {
    override fun invoke() = SaveDataDownload()
}
