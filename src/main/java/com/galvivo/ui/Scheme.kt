/*
 * Breaks an Android Uri, or a string parsed into one, into scheme, host, path and a map of query
 * parameters, keeping the full text in url. Parsing problems are only logged, so the map can end
 * up empty or partial.
 */
package com.galvivo.ui

import android.net.Uri
import com.prilerex.hivecore.Logger

data class Scheme(var scheme: String?, var host: String?, var path: String?, var parameter: MutableMap<String, String> = mutableMapOf(), var url: String ) {
    constructor(uri: Uri) : this(
        uri.scheme,
        uri.host,
        uri.path,
        mutableMapOf<String, String>(),
        uri.toString()
    ) {
        // queryParameterNames throws for opaque URIs such as "mailto:x"; the map then stays empty.
        runCatching { 
            uri.queryParameterNames
        }.onSuccess { paramKeySet ->
            paramKeySet.forEach { param ->
                try {
                    parameter[param] = uri.getQueryParameter(param)
                } catch (e: Exception) {
                    Logger.w("[Scheme] getQueryParameter Exception : $e")
                }
            }
        }.onFailure { 
            Logger.w("[Scheme] if this isn't a hierarchical URI. Throwable: ${it.message}")
        }
    }

    constructor(stringUrl: String) : this(Uri.parse(stringUrl))
}
