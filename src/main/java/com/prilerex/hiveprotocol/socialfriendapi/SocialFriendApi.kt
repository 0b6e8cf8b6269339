/*
 * Builds requests whose JSON parameters go out as a plain-text body, and reads replies that carry
 * error_code and error_msg. toCoreRequest fills coreRequest from jsonBody before handing it on to
 * ProtocolRequest. SocialFriendApiResponse reads the reply's JSON once, in its constructor, and
 * isSuccess only compares the code it kept.
 */
package com.prilerex.hiveprotocol.socialfriendapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class SocialFriendApi : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // Sent as plain text after putCI(), like the unencrypted social calls.
        jsonBody.putCI()
        // The reply is asked for as JSON even though the body itself is declared text/plain.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        // The body is taken from jsonBody after putCI has run on it, so it carries whatever putCI
        // changed.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Does nothing here; subclasses override it to build their own response object.
     */
    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class SocialFriendApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or error_code could not be read, so isSuccess then
         * returns false.
         */
        var errorCode: Int = -1
        var errorMsg: String = ""

        init {
            try {
                // A failed transport is not parsed, so errorCode keeps its -1.
                if (coreResponse.isSuccess()) {
                    contentJSONObject.apply {
                        // getInt throws when error_code is missing or not a number, which lands in
                        // the catch and resets both fields.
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

        /**
         * Only a server code of exactly 0 counts; -1 from a failed transport or parse never does.
         */
        override fun isSuccess(): Boolean {
            return errorCode == 0
        }
    }
}
