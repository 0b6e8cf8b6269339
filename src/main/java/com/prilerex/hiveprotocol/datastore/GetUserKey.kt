/*
 * Reads one user's stored values: toCoreRequest sets the getUserKey url before DataStore encrypts
 * the params with publicKey and sends them as text, and toResponse wraps the reply, whose
 * isSuccess also needs msg_code 0.
 */
package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GetUserKey : DataStore() {

    /**
     * Set only in toResponse; earlier reads throw.
     */
    lateinit var response: GetUserKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.getUserKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUserKeyResponse(coreResponse)
    }

    class GetUserKeyResponse(coreResponse: Response) : DataStoreResponse(coreResponse) {
        /**
         * The user's stored values by key, the "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
