/*
 * Maps vids to uids through the login center: toCoreRequest sets the getUid url and LoginCenter
 * sends the params as JSON; toResponse wraps the reply, successful only when errno is 0.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetUid : LoginCenter() {

    /**
     * Set only by toResponse; reading it earlier throws.
     */
    lateinit var response: GetUidResponse
        private set

    @Suppress("DEPRECATION")
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    class GetUidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        /**
         * The uids of the requested vids, in request order; empty when absent.
         */
        val uidList: ArrayList<String> = ArrayList<String>().apply {
            contentJSONObject.optJSONArray("uid_list")?.let {
                // One entry per element, in order; a number such as 7 becomes "7".
                for (i in 0 until it.length()) add(it.optString(i))
            }
        }
    }
}
