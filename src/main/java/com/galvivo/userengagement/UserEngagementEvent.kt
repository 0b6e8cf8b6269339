/*
 * Parses a URI string into scheme, host, path and query, checks each part, and builds JSON
 * payloads from them. The init block parses and checks in order. Each failing check overwrites
 * validationResult, so the last failing step's code is the one that stays. A failing check does
 * not throw. Only an exception during parsing sets INVALIDURI and is rethrown. The companion keeps
 * one shared parameter map that is handed out once and then emptied.
 */
package com.galvivo.userengagement

import android.net.Uri
import com.galvivo.base.Android
import com.galvivo.promotion.PromotionImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class UserEngagementEvent constructor(arg: String) {

    enum class ValidationResult(val value: Int) {
        OK(0),
        FAIL(-1000),
        INVALIDURI(-1001),
        INVALIDSCHEME(-1002),
        INVALIDHOST(-1003),
        INVALIDJSONFORMAT(-1004),
        INVALIDPATH(-1005),
        UNKNOWNERROR(-2000);
    }

    /**
     * Callers must read this after construction to know whether the URI passed the checks.
     */
    var validationResult = ValidationResult.OK
        private set

    var ueJsonData: JSONObject? = JSONObject()

    private lateinit var uri: Uri
    var scheme: String? = null
        private set
    var host: String? = null
        private set
    var path: String? = null
        private set
    var query: String? = null
        private set
    /**
     * It is assigned in init before toJsonWithQueryData runs, because toJsonQuery reads it.
     */
    private lateinit var queryParameterNames: Set<String>
    private var queryData: String? = null

    /**
     * Builds a flat object of every query key to its decoded value. A JSONException records
     * INVALIDJSONFORMAT and yields null.
     */
    private fun toJsonQuery(): JSONObject? {

        val jQuery = JSONObject()

        try {
            queryParameterNames.forEach { key ->
                jQuery.put(key, uri.getQueryParameter(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }

        return jQuery
    }

    fun getHashMapQuery(): HashMap<String, String?> {
        val query = hashMapOf<String, String?>()
        queryParameterNames.forEach {
            query[it] = uri.getQueryParameter(it)
        }

        return query
    }

    /**
     * Only "hive" and "game" are accepted. Init reads the outcome through validationResult rather
     * than the return value.
     */
    private fun validateHost(): Boolean {

        var result = true

        when (host) {
            "hive" -> {
                result = true
            }
            "game" -> {
                result = true
            }
            else -> {
                validationResult = ValidationResult.INVALIDHOST
                result = false
            }
        }

        return result
    }

    /**
     * Only the "hive" host is checked: its path must resolve through InterworkApi.getInterworkApi.
     * A null path under "hive" also fails. Other hosts always pass.
     */
    private fun validatePath(): Boolean {

        var result = true

        if (host == "hive") {
            val api = path?.let { PromotionImpl.InterworkApi.getInterworkApi(it) }
            if (api == null) {
                result = false

            }
        }

        if (result == false) {
            validationResult = ValidationResult.INVALIDPATH
        }

        return result
    }

    /**
     * Accepts intent, push and interwork, or a scheme equal to the app's own package name.
     */
    private fun validateScheme(): Boolean {

        var result = true

        when (scheme) {
            "intent" -> {
                result = true
            }
            "push" -> {
                result = true
            }
            "interwork" -> {
                result = true
            }
            Android.getPackageName() -> {
                result = true
            }
            else -> {
                validationResult = ValidationResult.INVALIDSCHEME
                result = false
            }
        }
        return result
    }

    init {
        try {
            uri = Uri.parse(arg)

            scheme = uri.scheme
            validateScheme()

            host = uri.host
            validateHost()

            path = uri.path
            validatePath()

            query = uri.query
            queryParameterNames = uri.queryParameterNames
            queryData = uri.getQueryParameter("?")
            // This runs last, so that scheme, host, path and the query fields are all set before
            // the JSON is built.
            ueJsonData = toJsonWithQueryData()

        } catch (e: Exception) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDURI
            throw e
        }
    }

    /**
     * Wraps ueJsonData as {"events":[{"index":0,"event":...}]}. Any exception gives null.
     */
    fun toEventsString(): String? {
        val eventsArray = JSONArray()

        @Suppress("TooGenericExceptionCaught")
        try {
            val jEvent = JSONObject()
            jEvent.put("index", 0)
            jEvent.put("event", ueJsonData)
            eventsArray.put(0, jEvent)

            val jEvents = JSONObject()
            jEvents.put("events", eventsArray)

            return jEvents.toString()

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Produces the keys scheme, host, path and query. A JSONException records INVALIDJSONFORMAT
     * and returns null.
     */
    fun toJson(): JSONObject? {
        val jsonData = JSONObject()
        try {
            jsonData.put("scheme", scheme)
            jsonData.put("host", host)
            jsonData.put("path", path)
            jsonData.put("query", toJsonQuery())

            return jsonData
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        validationResult = ValidationResult.INVALIDJSONFORMAT

        return null
    }

    /**
     * Adds queryData to toJson's result. When toJson returns null, control falls through and
     * INVALIDJSONFORMAT is recorded.
     */
    fun toJsonWithQueryData(): JSONObject? {
        val jsonData = JSONObject()
        try {
            toJson()?.let {
                it.put("queryData", queryData)
                return it
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        validationResult = ValidationResult.INVALIDJSONFORMAT

        return null
    }

    companion object {

        /**
         * This map is shared by every instance and by the Protocol extension, which consumes it.
         */
        private var queryParameters = hashMapOf<String, String?>()

        fun setQueryParameters(parameters: HashMap<String, String?>) {
            UserEngagementEvent.queryParameters = parameters
        }

        fun clearQueryParameters() {
            UserEngagementEvent.queryParameters.clear()
        }

        /**
         * Returns a copy and then empties the shared map, so each stored set of parameters is
         * handed out only once.
         */
        fun getQueryParametersThenClear(): HashMap<String, String?> {
            val copy = HashMap<String, String?>(queryParameters)
            clearQueryParameters()
            return copy
        }

        /**
         * Keys already present in jsonObject keep their values. For example, {"a":1} with stored
         * {a:2,b:3} becomes {"a":1,"b":3}. A null input returns early without clearing the stored
         * map.
         */
        fun appendQueryParameters(jsonObject: JSONObject?): JSONObject? {
            if (jsonObject == null) {
                return null
            }

            val queryParameters: HashMap<String, String?> = getQueryParametersThenClear()
            queryParameters.keys.forEach { k ->
                if (!jsonObject.has(k)) {
                    try {
                        jsonObject.put(k, queryParameters[k])
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            return jsonObject
        }
    }
}
