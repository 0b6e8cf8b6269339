/*
 * Looks up players by provider through AuthV4: toCoreRequest sets the getIdpUid url and lets
 * AuthV4 build the rest, and toResponse, after the parent, parses the reply into
 * GetIdpUidResponse.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetIdpUid : AuthV4() {

    /**
     * Set only by toResponse; reading it before then throws.
     */
    lateinit var response: GetIdpUidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getIdpUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetIdpUidResponse(coreResponse)
    }

    class GetIdpUidResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The matched players, the "data" array of the content; null when absent.
         */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }
}
