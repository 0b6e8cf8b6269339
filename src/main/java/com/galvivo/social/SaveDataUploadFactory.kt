/*
 * Each call builds a new SaveDataUpload by reflection on its no-argument constructor, returned as
 * a ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.SaveDataUpload

class SaveDataUploadFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest = SaveDataUpload::class.java.newInstance()

}
