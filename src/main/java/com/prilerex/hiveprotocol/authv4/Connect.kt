/*
 * Sends the AuthV4 JSON request to the connect URL and wraps the reply as a ConnectResponse.
 * isSuccess also accepts 2004, 2300 and 8005, so a caller that must tell these apart from 0 reads
 * resultCode before using data.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class Connect : AuthV4() {

    lateinit var response: ConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.connect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ConnectResponse(coreResponse)
    }

    class ConnectResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The conflicting player, the "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
    }
}
