package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class AuthV4 : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The params go as a JSON body. The caller sets the Authorization header where the call
        // needs one.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or result_code could not be read, so isSuccess then
         * returns false.
         */
        var resultCode: Int = -1
        var resultMsg: String = ""

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        resultCode = getInt("result_code")
                        resultMsg = optString("result_message")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * Besides 0, the codes that AuthV4Network.toResultAPI also reports as success (2004, 2300
         * refund user, 8005) count, so callers read the player data of those replies too.
         */
        override fun isSuccess(): Boolean {
            return resultCode == 0 || resultCode == 2004 || resultCode == 2300 || resultCode == 8005
        }

        /**
         * The block notice of a blacklisted player, filled by setBlacklistData.
         */
        var blockTitle: String = ""
        var blockMsg: String = ""
        var blockHtmlMsg: String = ""
        var blockButton: String = ""
        var blockAction: Int = -1
        var blockUrl: String = ""
        var remainingTime: Int = 0
        var blockCustomerButton: String = ""
        var blockCustomerLink: String = ""

        /**
         * Reads the block_* fields and remaining_time of the content into the block properties.
         * Returns false, leaving them unchanged, when the content has no block_title.
         */
        fun setBlacklistData(): Boolean {
            val content = contentJSONObject
            if (!content.has("block_title")) return false
            blockTitle = content.optString("block_title")
            blockMsg = content.optString("block_msg")
            blockHtmlMsg = content.optString("block_html_msg")
            blockButton = content.optString("block_button")
            blockAction = content.optInt("block_action", -1)
            blockUrl = content.optString("block_url")
            remainingTime = content.optInt("remaining_time")
            blockCustomerButton = content.optString("block_customer_button")
            blockCustomerLink = content.optString("block_customer_link")
            return true
        }
    }
}
