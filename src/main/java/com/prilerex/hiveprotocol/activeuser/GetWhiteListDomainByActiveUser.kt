/*
 * Sends the ActiveUser JSON request to the getWhiteListDomainByActiveUser URL and wraps the reply
 * as a response that adds no fields of its own. A caller therefore reads any domains from its
 * content JSON, after checking that errno is 0. Until toResponse runs, response is unset.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetWhiteListDomainByActiveUser : ActiveUser() {

    lateinit var response: GetWhiteListDomainByActiveUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getWhiteListDomainByActiveUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetWhiteListDomainByActiveUserResponse(coreResponse)
    }

    class GetWhiteListDomainByActiveUserResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
