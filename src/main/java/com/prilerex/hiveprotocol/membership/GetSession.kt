/*
 * Fetches the player's sessions from membership: the URL is set here, Membership adds the JSON
 * headers and body, and GetSessionResponse reads both session strings after the base has parsed
 * result_code.
 */
package com.prilerex.hiveprotocol.membership

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetSession : Membership() {

    lateinit var response: GetSessionResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Membership.getSession
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetSessionResponse(coreResponse)
    }

    class GetSessionResponse(coreResponse: Response) : MembershipResponse(coreResponse) {
        /**
         * The player's Hive session and member session; "" when absent.
         */
        val hiveSession: String = contentJSONObject.optString("hive_session")
        /**
         * Read whether or not result_code was 0, so check isSuccess first.
         */
        val memberSession: String = contentJSONObject.optString("member_session")
    }
}
