/*
 * Base for the social calls: toCoreRequest writes the shared JSON body into the request, either
 * RSA-encrypted or as plain text depending on requestType, and SocialOtherApiResponse reads
 * error_code and error_msg from a successful reply. Subclasses set the URL before calling super,
 * and requestType and publicKey must be set before the request is built, since both are read here.
 */
package com.prilerex.hiveprotocol.socialotherapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialOtherApi : ProtocolRequest() {

    /**
     * 1 sends an RSA-encrypted, Base64-encoded body; any other value sends the JSON as plain text.
     */
    var requestType : Int = 0
    var publicKey : String = ""

    override fun toCoreRequest(): Request {
        when (requestType) {
            1 -> {
                coreRequest.header["Accept"] = Request.ContentType.JSON.value
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                // RSA-encrypt the body; send an empty body if encryption fails
                try {
                    // A null encryption result is rethrown so it reaches the same catch as a
                    // thrown error.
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
            2 -> {
                // Unlike case 1, putCI runs on the JSON before it is sent; the else branch matches
                // this one.
                jsonBody.putCI()
                coreRequest.header["Accept"] = Request.ContentType.JSON.value
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray()
            }
            else -> {
                jsonBody.putCI()
                coreRequest.header["Accept"] = Request.ContentType.JSON.value
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray()
            }
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class SocialOtherApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var errorCode: Int = -1
        var errorMsg: String = ""

        init {
            try {
                // When the transport reply fails, errorCode stays -1 and isSuccess is false.
                if (coreResponse.isSuccess()) {
                    contentJSONObject.apply {
                        // A missing error_code throws into the catch below, while error_msg falls
                        // back through optString.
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
