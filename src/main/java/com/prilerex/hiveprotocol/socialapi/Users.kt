/*
 * Looks up users at the users endpoint through SocialApi. UsersResponse checks error_code in its
 * base class and exposes the "user_list" array through getUidListJsonArray.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Users : SocialApi() {

    lateinit var response: UsersResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.users
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersResponse(coreResponse)
    }

    /**
     * getUidListJsonArray reads the content on every call and returns the array held there, so
     * edits to that array change the content too.
     */
    class UsersResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * The profiles in "user_list", one object per uid; null when the key is absent.
         */
        fun getUidListJsonArray(): JSONArray? = contentJSONObject.optJSONArray("user_list")
    }
}
