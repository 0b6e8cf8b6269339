/*
 * Maps uids to vids through the login center: toCoreRequest sets the getVid url and LoginCenter
 * sends the params as JSON; toResponse wraps the reply, successful only when errno is 0.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetVid : LoginCenter() {

    /**
     * Set only by toResponse; reading it earlier throws.
     */
    lateinit var response: GetVidResponse
        private set

    @Suppress("DEPRECATION")
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getVid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetVidResponse(coreResponse)
    }

    class GetVidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        /**
         * The vids of the requested uids, in request order; empty when absent.
         */
        val vidList: ArrayList<String> = ArrayList<String>().apply {
            contentJSONObject.optJSONArray("vid_list")?.let {
                // One entry per element, in order; a number such as 7 becomes "7".
                for (i in 0 until it.length()) add(it.optString(i))
            }
        }
    }
}
