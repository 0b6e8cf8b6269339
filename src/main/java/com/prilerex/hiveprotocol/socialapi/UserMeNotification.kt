/*
 * Calls the userMeNotifications endpoint through SocialApi. Params must be in jsonBody before
 * toCoreRequest, since the body is built there. The reply exposes only the base error fields, so
 * isSuccess is the whole result.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMeNotification : SocialApi() {

    lateinit var response: UserMeNotificationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeNotifications
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeNotificationResponse(coreResponse)
    }

    class UserMeNotificationResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
