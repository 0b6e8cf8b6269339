// Stand-in for ONE store IAP API v16 plugin's Response (com.skplanet.dodo.pdu), not served by Maven Central.
package com.skplanet.dodo.pdu

import org.json.JSONObject

/**
 * A plugin answer: api_version, identifier and method, with code, message, txid, receipt, count and
 * product nested under result.
 */
class Response internal constructor(json: JSONObject) {
    val api_version: String? = json.optString("api_version").ifEmpty { null }
    val identifier: String? = json.optString("identifier").ifEmpty { null }
    val method: String? = json.optString("method").ifEmpty { null }
    val result = Result(json.getJSONObject("result"))

    class Result internal constructor(json: JSONObject) {
        val code: String = json.optString("code")
        val message: String? = json.optString("message").ifEmpty { null }
        val txid: String = json.optString("txid")
        val receipt: String? = json.optString("receipt").ifEmpty { null }
        val count: Int? = if (json.has("count")) json.optInt("count") else null
        val product: List<Product> = json.optJSONArray("product")?.let { array ->
            (0 until array.length()).map { Product(array.getJSONObject(it)) }
        } ?: emptyList()

        override fun toString() = "Result(code=$code, message=$message, txid=$txid, count=$count, product=$product)"
    }

    class Product internal constructor(json: JSONObject) {
        val id: String = json.optString("id")
        val name: String = json.optString("name")
        val type: String = json.optString("type")
        val kind: String = json.optString("kind")
        val price: Double = json.optDouble("price", 0.0)

        override fun toString() = "Product(id=$id, name=$name, type=$type, kind=$kind, price=$price)"
    }

    override fun toString() = "Response(api_version=$api_version, identifier=$identifier, method=$method, result=$result)"
}
