/*
 * Asks provision for the blocked-country check: toCoreRequest sets the URL before the base builds
 * the request, and the reply keeps the "maintenance_info" array next to what ProvisionResponse
 * reads.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetBlockedCountry : Provision() {

    lateinit var response: GetBlockedCountryResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getBlockedCountry
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetBlockedCountryResponse(coreResponse)
    }

    /**
     * The array is taken whenever the content has one, whatever the call's outcome.
     */
    class GetBlockedCountryResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * The maintenance notices, the "maintenance_info" array of the content; null when absent.
         */
        val maintenanceInfoJSONArray: JSONArray? = contentJSONObject.optJSONArray("maintenance_info")
    }
}
