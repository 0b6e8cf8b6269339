/*
 * Turns a metadata server reply into one call to the listener. On success it stores the whole
 * response data object in the global Configuration and reports the value under the given key as a
 * string. On failure it swaps in an invalid-response-data failure and reports an empty string. The
 * listener is called once per invocation.
 */
package com.galvivo.configuration

import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class MetaDataResponseHandler(
        private val key: String,
        private val listener: Configuration.GetMetaDataListener
) : (ResultAPI, MetadataInitInteraction) -> Unit {
    override fun invoke(resultAPI: ResultAPI, metadataInitInteraction: MetadataInitInteraction) {
        val metadata: String

        val newResultAPI: ResultAPI
        if (resultAPI.isSuccess) {
            LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Success")

            newResultAPI = resultAPI
            // This global cache is overwritten even when the key is absent.
            com.prilerex.hivecore.Configuration.metaData = metadataInitInteraction.response.dataJSONObject
            // A missing key (or missing data) stringifies to "null"; report it as an empty value.
            metadata = metadataInitInteraction.response.dataJSONObject?.opt(key).toString().let {
                if (it == "null") {
                    null
                } else {
                    it
                }
            } ?: ""
        } else {
            LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Failed")

            // The incoming failure code is dropped, so callers only see this fixed code.
            newResultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
            metadata = ""
        }

        listener.onGetMetaData(newResultAPI, metadata)
    }
}
