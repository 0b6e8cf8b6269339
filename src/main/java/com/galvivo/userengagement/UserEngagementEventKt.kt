/*
 * Copies the shared query parameters from UserEngagementEvent into a protocol request, emptying
 * the shared store so they are applied only once.
 */
@file:JvmName("UserEngagementEventKt")

package com.galvivo.userengagement

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import org.json.JSONException

fun <T : ProtocolRequest> Protocol<T>.appendQueryParameters(protocol: Protocol<T>): Protocol<T> {
    val queryParameters: HashMap<String, String?> = UserEngagementEvent.getQueryParametersThenClear()
    queryParameters.keys.forEach { k ->
        if (!protocol.hasParam(k)) {
            try {
                protocol.setParam(k, queryParameters[k])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    return protocol
}
