/*
 * Sends the AuthV4 JSON request to the blacklist URL. The BlacklistResponse adds no fields, so a
 * caller gets the block notice by calling setBlacklistData. That call returns false when
 * block_title is absent.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class Blacklist : AuthV4() {

    lateinit var response: BlacklistResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.blacklist
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BlacklistResponse(coreResponse)
    }

    class BlacklistResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
