/*
 * Writes values to the data store: toCoreRequest sets the insert url, then DataStore encrypts the
 * params with publicKey; toResponse wraps the reply, which succeeds only with msg_code 0.
 */
package com.prilerex.hiveprotocol.datastore

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Insert : DataStore() {

    lateinit var response: InsertResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.insert
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InsertResponse(coreResponse)
    }

    class InsertResponse(coreResponse: Response) : DataStoreResponse(coreResponse)
}
