/*
 * Lets the protocol call a two-argument handler with only the finished DeviceRegistered, building
 * the ResultAPI from its response first.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.galvivo.ResultAPI

internal class DeviceRegisteredCallback(private val callback: (resultAPI: ResultAPI, protocol: DeviceRegistered) -> Unit) : ((DeviceRegistered) -> Unit) {

    override fun invoke(it: DeviceRegistered) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }

}
