package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class Integration : Provision() {

    lateinit var response: IntegrationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }

    class IntegrationResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * The device id the server assigned; "" when absent.
         */
        val did: String = contentJSONObject.optString("did")

        /**
         * The maintenance notices, the "maintenance_info" array of the content; null when absent.
         */
        val maintenanceInfoJSONArray: JSONArray? = contentJSONObject.optJSONArray("maintenance_info")
    }
}
