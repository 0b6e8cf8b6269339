/*
 * Points the AuthV4 JSON request at the authIdpToken URL and wraps the reply as an
 * AuthIdpTokenResponse. data is read from the content whatever result_code is, so a caller checks
 * isSuccess first. Only codes 0, 2004, 2300 and 8005 pass.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class AuthIdpToken : AuthV4() {

    lateinit var response: AuthIdpTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.authIdpToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AuthIdpTokenResponse(coreResponse)
    }

    class AuthIdpTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
