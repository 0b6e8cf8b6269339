/*
 * Fetches the AuthV4 policy state: toCoreRequest sets the getPolicy url and defers to AuthV4, and
 * toResponse wraps the reply, reading each field once at construction.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetPolicy : AuthV4() {

    lateinit var response: GetPolicyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getPolicy
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPolicyResponse(coreResponse)
    }

    class GetPolicyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Whether a policy page is to be shown, and its url.
         */
        val isPolicy: Boolean = contentJSONObject.optBoolean("is_policy")
        /**
         * Empty string when "url" is absent; isPolicy likewise falls to false when "is_policy" is
         * absent.
         */
        val url: String = contentJSONObject.optString("url")
        /**
         * Empty string when "idp_user_id" is absent.
         */
        val idpUserId: String = contentJSONObject.optString("idp_user_id")
    }
}
