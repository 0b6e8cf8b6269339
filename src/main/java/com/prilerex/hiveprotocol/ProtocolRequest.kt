/*
 * Holds a core Request with a fixed agent header and a JSON object of parameters. Protocol reads
 * it through toCoreRequest and passes the reply to toResponse, which does nothing here and which
 * subclasses can override.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import org.json.JSONObject

open class ProtocolRequest {
    val coreRequest = Request().apply { header["HiveProtocol-Agent"] = "Hive_Protocol_v16.0.3" }
    protected val jsonBody = JSONObject()
    internal fun hasParam(key: HiveKeys) = jsonBody.has(key.value)

    internal fun hasParam(name: String) = jsonBody.has(name)

    internal fun isNull(key: HiveKeys) = jsonBody.isNull(key.value)

    internal fun isNull(name: String) = jsonBody.isNull(name)

    internal fun setHeader(key: HiveKeys, value: String) = setHeader(key.value, value)

    internal fun setHeader(name: String, value: String) { coreRequest.header[name] = value }

    internal fun setParam(key: HiveKeys, value: Any?) { jsonBody.put(key, value) }

    internal fun setParam(name: String, value: Any?) { jsonBody.putCheck(name, value) }

    /**
     * Returns the same coreRequest after writing the body, pretty-printed at indent 4, into
     * logBody; if printing fails, logBody is left as it was. In this class jsonBody reaches only
     * logBody.
     */
    internal open fun toCoreRequest() = coreRequest.also { try { it.logBody = jsonBody.toString(4) } catch (e: Exception) { } }

    internal open fun toResponse(coreResponse: Response) { }

    override fun toString() = coreRequest.toString()
}
