/*
 * Suspends until AuthV4Impl finishes the provision download; exceptions propagate to the caller.
 */
package com.galvivo.authv4

internal suspend fun requestProvisionDownload() {
    AuthV4Impl.requestProvisionDownload()
}
