package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class SignInIdp : AuthV4() {

    lateinit var response: SignInIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInIdpResponse(coreResponse)
    }

    class SignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The signed-in player, the "data" object of the content; null when absent.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        /**
         * The other providers linked to the player, the "list" array of the content; null when
         * absent.
         */
        val list: JSONArray? = contentJSONObject.optJSONArray("list")
    }
}
