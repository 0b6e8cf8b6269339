/*
 * Signs a player in through AuthV4 and lists that player's providers: toCoreRequest sets the
 * signInPlayer url before AuthV4 builds the request, and toResponse wraps the reply after the
 * parent.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class SignInPlayer : AuthV4() {

    /**
     * Unset until toResponse runs, so read it only after the reply; earlier reads throw.
     */
    lateinit var response: SignInPlayerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
    }

    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The providers linked to the player, the "data" array of the content; null when absent.
         */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }
}
