// Stand-in for the Play Install Referrer library (com.android.installreferrer:installreferrer), not served by Maven Central.
package com.android.installreferrer.api

import android.content.Context
import android.content.pm.PackageManager

/**
 * Asks the Play Store app for the install referrer. Where the Play Store is not installed, as on
 * a plain emulator or under Robolectric, setup finishes with SERVICE_UNAVAILABLE, as the library
 * does there.
 */
abstract class InstallReferrerClient {
    abstract val isReady: Boolean
    abstract fun startConnection(listener: InstallReferrerStateListener)
    abstract fun endConnection()
    abstract val installReferrer: ReferrerDetails

    class Builder internal constructor(private val context: Context) {
        fun build(): InstallReferrerClient = StoreReferrerClient(context.applicationContext ?: context)
    }

    object InstallReferrerResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
        const val DEVELOPER_ERROR = 3
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}

private class StoreReferrerClient(private val context: Context) : InstallReferrerClient() {
    private var ready = false

    override val isReady: Boolean get() = ready

    override fun startConnection(listener: InstallReferrerStateListener) {
        val hasStore = try {
            context.packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        // The referrer service lives in the Play Store app; this stand-in has no binding to it.
        listener.onInstallReferrerSetupFinished(
            if (hasStore) InstallReferrerResponse.FEATURE_NOT_SUPPORTED else InstallReferrerResponse.SERVICE_UNAVAILABLE
        )
    }

    override fun endConnection() {
        ready = false
    }

    override val installReferrer: ReferrerDetails
        get() = throw IllegalStateException("Service not connected. Please start a connection before using the service.")
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(val installReferrer: String)
