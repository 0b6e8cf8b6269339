/*
 * Checks remote-logging permission with the provision server. The URL is set before the Provision
 * base builds the JSON body. toResponse wraps the reply in VerifyRemoteLoggingResponse, whose
 * verify and remainMinutes come out false and 0 when their keys are absent.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class VerifyRemoteLogging : Provision() {

    /**
     * Assigned only in toResponse; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: VerifyRemoteLoggingResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.verifyRemoteLogging
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyRemoteLoggingResponse(coreResponse)
    }

    class VerifyRemoteLoggingResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * Whether remote logging is allowed for the token, and for how many more minutes (0 when
         * absent).
         */
        val verify: Boolean = contentJSONObject.optBoolean("verify")
        val remainMinutes: Int = contentJSONObject.optInt("remain_minutes")
    }
}
