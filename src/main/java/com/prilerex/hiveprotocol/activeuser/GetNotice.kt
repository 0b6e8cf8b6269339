/*
 * Aims the ActiveUser JSON request at the getNotice URL. After toResponse, response holds a
 * GetNoticeResponse whose isSuccess is errno == 0. Any notice content is read from its JSON, since
 * it adds no fields.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetNotice : ActiveUser() {

    lateinit var response: GetNoticeResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getNotice
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetNoticeResponse(coreResponse)
    }

    class GetNoticeResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
