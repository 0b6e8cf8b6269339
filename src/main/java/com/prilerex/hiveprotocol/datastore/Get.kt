/*
 * Reads stored values from the data store: toCoreRequest sets the get url, then DataStore
 * RSA-encrypts the JSON params with publicKey, so publicKey must be set first; toResponse wraps
 * the reply, which succeeds only with msg_code 0.
 */
package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class Get : DataStore() {

    lateinit var response: GetResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.get
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetResponse(coreResponse)
    }

    class GetResponse(coreResponse: Response) : DataStoreResponse(coreResponse) {
        /**
         * The stored values by key, the "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
