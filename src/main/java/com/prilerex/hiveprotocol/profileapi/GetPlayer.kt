/*
 * Fetches player profiles from the profile API: toCoreRequest sets the URL and ProfileApi sends
 * the params as a JSON body, and the reply becomes a GetPlayerResponse holding the "data" array.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetPlayer : ProfileApi() {

    lateinit var response: GetPlayerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.getPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPlayerResponse(coreResponse)
    }

    /**
     * data is read even when result_code is not 0 or could not be read.
     */
    class GetPlayerResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
        /**
         * The profiles, the "data" array of the content; null when absent.
         */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }
}
