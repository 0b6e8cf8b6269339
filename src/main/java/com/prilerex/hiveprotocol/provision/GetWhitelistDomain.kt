/*
 * Asks provision for the whitelist domains by setting the URL before the base builds the request;
 * the response adds no fields of its own to ProvisionResponse.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class GetWhitelistDomain : Provision() {

    lateinit var response: GetWhitelistDomainResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getWhitelistDomain
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before this runs throws.
        response = GetWhitelistDomainResponse(coreResponse)
    }

    class GetWhitelistDomainResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
