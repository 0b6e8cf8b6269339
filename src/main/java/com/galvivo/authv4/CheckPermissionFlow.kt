/*
 * Suspends until AuthV4Impl's permission check finishes, then returns its Boolean unchanged.
 */
package com.galvivo.authv4

internal suspend fun checkPermissionFlow(): Boolean =
    AuthV4Impl.checkPermission()
