package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class MetadataInitInteraction : Provision() {

    lateinit var response: MetadataInitInteractionResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.metadataInitInteraction
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MetadataInitInteractionResponse(coreResponse)
    }

    class MetadataInitInteractionResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * The metadata values by key, the "data" object of the content; null when absent.
         */
        val dataJSONObject: JSONObject? = contentJSONObject.optJSONObject("data")

        /**
         * The maintenance notices, the "maintenance_info" array of the content; null when absent.
         */
        val maintenanceInfoJSONArray: JSONArray? = contentJSONObject.optJSONArray("maintenance_info")
    }
}
