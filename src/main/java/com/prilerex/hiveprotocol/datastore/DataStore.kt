package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.StringUtil
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class DataStore : ProtocolRequest() {

    /**
     * The app's data store public key (the "data_store_key" metadata); the body is encrypted with
     * it.
     */
    var publicKey: String = ""

    override fun toCoreRequest(): Request {
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        // RSA-encrypt the body and send it Base64-encoded; send an empty body if encryption fails
        try {
            coreRequest.body = Crypto.encrypt(Crypto.CryptoType.RSA,
                publicKey.toByteArray(),
                jsonBody.toString().toByteArray(),
                Crypto.BlockType.None,
                Crypto.PaddingType.PKCS1Padding
            )?.let { with(StringUtil) { it.toBase64Encode(2) } } ?: throw Exception("Encrypt failed.")
        } catch (e: Exception) {
            Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            coreRequest.body = ByteArray(0)
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class DataStoreResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Read from any JSON content, whatever the HTTP status, so an error reply keeps its
         * message. msgCode stays -1 when msg_code could not be read.
         */
        var msgCode: Int = -1
        var msg: String = ""

        init {
            try {
                contentJSONObject.apply {
                    msg = optString("msg")
                    msgCode = getInt("msg_code")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                msgCode = -1
            }
        }

        override fun isSuccess(): Boolean {
            return super.isSuccess() && msgCode == 0
        }
    }
}
