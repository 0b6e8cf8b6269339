// Stand-in for ONE store IAP API v16 plugin's ConverterFactory (com.skplanet.dodo.helper), not served by Maven Central.
package com.skplanet.dodo.helper

import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

object ConverterFactory {
    interface Converter {
        fun fromJson(json: String?): Response?
    }

    private val converter = object : Converter {
        /**
         * Null, or text that is not a JSON object with a "result" object, gives null.
         */
        override fun fromJson(json: String?): Response? = runCatching { Response(JSONObject(json!!)) }.getOrNull()
    }

    @JvmStatic
    fun getConverter(): Converter = converter
}
