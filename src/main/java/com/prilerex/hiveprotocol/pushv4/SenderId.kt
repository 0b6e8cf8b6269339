/*
 * Fetches the app's sender IDs. The senderId URL is set before PushV4 serializes jsonBody, and
 * SenderIdResponse copies the "senderIds" array into a list.
 */
package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class SenderId : PushV4() {

    lateinit var response: SenderIdResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.senderId
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderIdResponse(coreResponse)
    }

    class SenderIdResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        /**
         * The app's sender IDs from "senderIds"; null when the array is absent.
         */
        val senderIds: ArrayList<String>? = contentJSONObject.optJSONArray("senderIds")?.let {
            // optString turns a null element into an empty string and a number into its text, so
            // the list keeps one entry per slot: ["a", null] gives ["a", ""].
            ArrayList<String>().apply { for (i in 0 until it.length()) add(it.optString(i)) }
        }
    }
}
