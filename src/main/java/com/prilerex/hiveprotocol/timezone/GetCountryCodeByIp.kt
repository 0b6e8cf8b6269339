/*
 * Asks the time-zone service for a country code: the URL is set before the parent writes the body,
 * and the reply is parsed on top of ProvisionResponse's result code check.
 */
package com.prilerex.hiveprotocol.timezone

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetCountryCodeByIp : TimeZone() {
    lateinit var response: GetCountryCodeByIpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.TimeZone.getCountryCodeByIp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetCountryCodeByIpResponse(coreResponse)
    }

    class GetCountryCodeByIpResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var hiveCountry = ""

        init {
            // This is the parent's result_code check, already filled by the parent init, so
            // country parsing runs only when result_code is 0.
            if (isSuccess()) {
                try {
                    contentJSONObject.apply {
                        // A missing timezone object exits the apply and leaves hiveCountry empty.
                        hiveCountry = optJSONObject("timezone")?.optString("country_code")
                                ?: return@apply
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }
    }
}
