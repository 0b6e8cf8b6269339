/*
 * Converts a completed DeviceUsePgs request's response into a ResultAPI through HiveGraph. It then
 * passes that result, the request, and the response's usePgs flag and maxRetryPgs count to the
 * callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs
import com.galvivo.ResultAPI

internal class DeviceUsePgsHandler(
    private val callback: (
        resultAPI: ResultAPI,
        baseRequest: DeviceUsePgs,
        usePgs: Boolean,
        maxRetryPgs: Int
    ) -> Unit
) : (DeviceUsePgs) -> Unit {
    override fun invoke(p1: DeviceUsePgs) {
        HiveGraph.toResultAPI(p1.response).let {
            // Both fields are read straight from the response with no check of the ResultAPI, so
            // the callback gets them whatever the result says.
            val usePgs = p1.response.usePgs
            val maxRetryPgs = p1.response.maxRetryPgs
            callback(
                it,
                p1,
                usePgs,
                maxRetryPgs
            )
        }
    }
}
