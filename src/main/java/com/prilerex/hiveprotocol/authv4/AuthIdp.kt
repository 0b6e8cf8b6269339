/*
 * Sends the AuthV4 JSON request to the authIdp URL and parses the reply as an AuthIdpResponse.
 * result_code decides isSuccess: 0, 2004, 2300 and 8005 pass. data holds the content's data
 * object, whatever the code.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class AuthIdp : AuthV4() {

    lateinit var response: AuthIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.authIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AuthIdpResponse(coreResponse)
    }

    class AuthIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
