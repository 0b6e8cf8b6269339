package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetAgreement : Provision() {

    lateinit var response: GetAgreementResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }

    class GetAgreementResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * The agreements to show, the "agreement" array of the content; null when absent.
         */
        val agreementJSONArray: JSONArray? = contentJSONObject.optJSONArray("agreement")
        val hiveCountry: String = contentJSONObject.optString("hive_country")
        val reviewUrl: String = contentJSONObject.optString("review_url")

        /**
         * The maintenance notices, the "maintenance_info" array of the content; null when absent.
         */
        val maintenanceInfoJSONArray: JSONArray? = contentJSONObject.optJSONArray("maintenance_info")
    }
}
