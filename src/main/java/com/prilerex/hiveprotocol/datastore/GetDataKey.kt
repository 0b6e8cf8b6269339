package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GetDataKey : DataStore() {

    lateinit var response: GetDataKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.getDataKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetDataKeyResponse(coreResponse)
    }

    class GetDataKeyResponse(coreResponse: Response) : DataStoreResponse(coreResponse) {
        /**
         * The values of the key by user, the "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
