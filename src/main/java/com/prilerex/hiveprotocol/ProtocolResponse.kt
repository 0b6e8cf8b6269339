/*
 * Wraps a core Response, decoding its content bytes as a string and parsing that string as JSON; a
 * null body becomes "" and text that does not parse becomes an empty JSONObject.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Response
import org.json.JSONObject

open class ProtocolResponse(coreResponse: Response): Response(coreResponse) {
    private var stringContent = content?.let { String(it) }?: ""
    /**
     * Must be declared after stringContent, which it reads; if parsing fails, logContent keeps the
     * value it already had.
     */
    private var jsonContent = try {
        JSONObject(stringContent).also { logContent = it.toString(4) }
    } catch (e: Exception) {
        JSONObject()
    }
    var contentJSONObject: JSONObject
        get() = jsonContent
        private set(value) {
            jsonContent = value
            logContent = try { value.toString(4) } catch (e: Exception) { null }
        }
    var contentString: String
        get() = stringContent
        protected set(value) {
            stringContent = value
            contentJSONObject = try { JSONObject(value) } catch (e: Exception) { JSONObject() }
        }
}
