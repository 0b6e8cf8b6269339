// Stand-in for the Play services ApiException (shrunk name com.google.android.gms.common.api.b).
package com.google.android.gms.common.api

/**
 * A failed call with its status code (see [d] for the names).
 */
class b(private val statusCode: Int, message: String? = d.a(statusCode)) : Exception(message) {
    /** The status code. */
    fun b(): Int = statusCode
}
