/*
 * Collects core, protocol and SDK version lines into one multi-line text and writes it as a single
 * info log under the Hive tag.
 */
package com.galvivo.authv4

import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl

internal fun logVersionInfo() {
    val output = StringBuilder()
    output.append("\n\n=== Hive Core Version ===\n")
    output.append("Hive Core = 16.0.3").append("\n")
    output.append("Hive Protocol = 16.0.3").append("\n")
    output.append("\n=== SDK Version ===\n\n")
    output.append("Hive SDK = ${Configuration.getHiveSDKVersion()}")
    val referenceVersion = Configuration.referenceSDKVersion
    // An empty reference version adds nothing, so the report ends after the SDK line and its
    // trailing newline.
    if (referenceVersion.isNotEmpty()) {
        output.append("\n").append(referenceVersion)
    }
    output.append("\n")
    LoggerImpl.i("Hive", output.toString())
}
