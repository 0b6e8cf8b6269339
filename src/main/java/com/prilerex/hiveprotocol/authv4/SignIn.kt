/*
 * Signs a player in through AuthV4: toCoreRequest sets the signIn url and defers to AuthV4 to
 * build the request, and toResponse, after the parent, wraps the reply in SignInResponse.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class SignIn : AuthV4() {

    /**
     * Only toResponse sets it; reading it earlier throws.
     */
    lateinit var response: SignInResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signIn
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
    }

    class SignInResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The signed-in player, the "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
