/*
 * Lists sign-in providers via AuthV4: toCoreRequest points the request at the idp url and defers
 * to AuthV4, while toResponse lets the parent act first and then builds IdpResponse.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Idp : AuthV4() {

    /**
     * Unset until toResponse runs; earlier reads throw.
     */
    lateinit var response: IdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }

    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The usable providers, the "data" array of the content; null when absent.
         */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }
}
