/*
 * Exposes ConfigurationImpl's provider JSON as a no-argument function object.
 */
package com.galvivo.configuration

import org.json.JSONObject

internal object ProvidersFromHiveConfig : () -> JSONObject {
    override fun invoke(): JSONObject = ConfigurationImpl.getProvidersFromHiveConfig()
}
