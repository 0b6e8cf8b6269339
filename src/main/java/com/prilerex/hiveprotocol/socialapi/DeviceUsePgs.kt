package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class DeviceUsePgs : SocialApi() {

    lateinit var response: DeviceUsePgsResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceUsePGS
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }

    class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Whether the server lets this device use Play Games; false when "use_pgs" is absent.
         */
        val usePgs: Boolean = contentJSONObject.optBoolean("use_pgs")
        /**
         * How many Play Games sign-in retries the server allows; 0 when "maxretrypgs" is absent.
         */
        val maxRetryPgs: Int = contentJSONObject.optInt("maxretrypgs")
    }
}
