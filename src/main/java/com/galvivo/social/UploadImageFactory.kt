/*
 * Each call reflectively builds a new UploadImage from its no-argument constructor, returned as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialotherapi.UploadImage

class UploadImageFactory : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest = UploadImage::class.java.newInstance()

}
