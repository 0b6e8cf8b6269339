package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialApi : ProtocolRequest() {

    /**
     * 1 sends the JSON body RSA-encrypted with publicKey and Base64-encoded (the guest calls);
     * every other value sends it as plain text after putCI().
     */
    var requestType : Int = 0
    var publicKey : String = ""

    override fun toCoreRequest(): Request {
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        when (requestType) {
            1 -> {
                // RSA-encrypt the body as the caller left it; send an empty body if encryption fails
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
            }
            else -> {
                jsonBody.putCI()
                coreRequest.body = jsonBody.toString().toByteArray()
            }
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class SocialApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or error_code could not be read, so isSuccess then
         * returns false.
         */
        var errorCode: Int = -1
        var errorMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess()) {
                    contentJSONObject.apply {
                        errorCode = getInt("error_code")
                        errorMsg = optString("error_msg")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean {
            return errorCode == 0
        }
    }
}
