/*
 * Base for login center calls: subclasses set the url, then toCoreRequest sends the params as a
 * JSON body and defers to ProtocolRequest, while the response base reads errno and error so
 * isSuccess rests on errno alone.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class LoginCenter : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The params go as a JSON body.
        coreRequest.header["Accept"] = Request.ContentType.JSON.value
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // can be override
    }

    open class LoginCenterResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or errno could not be read, so isSuccess then returns
         * false.
         */
        var errno: Int = -1
        var error: String = ""

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        // getInt throws when "errno" is missing or not a number, which the catch
                        // below turns into -1; a string "0" still reads as 0.
                        errno = getInt("errno")
                        error = optString("error")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    // error then carries the exception text instead of a server message.
                    error = "[Exception] $e"
                }
            }
        }

        override fun isSuccess(): Boolean {
            return errno == 0
        }
    }
}
