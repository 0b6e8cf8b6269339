// Stand-in for the Play Install Referrer library (com.android.installreferrer:installreferrer), not served by Maven Central.
package com.android.installreferrer.api

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

/**
 * Asks the Play Store app for the install referrer through its referrer service. Where the Play Store
 * is not installed, as on a plain emulator or under Robolectric, setup finishes with SERVICE_UNAVAILABLE,
 * and where it has no referrer service, with FEATURE_NOT_SUPPORTED, as the library does there.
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
    private var service: IBinder? = null
    private var connection: ServiceConnection? = null

    override val isReady: Boolean get() = service != null

    override fun startConnection(listener: InstallReferrerStateListener) {
        try {
            context.packageManager.getPackageInfo(STORE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)
            return
        }
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = binder
                listener.onInstallReferrerSetupFinished(if (binder != null) InstallReferrerResponse.OK else InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
                // Only a service that goes away while bound is told; endConnection forgets the connection first.
                if (connection === this) listener.onInstallReferrerServiceDisconnected()
            }
        }
        val intent = Intent(BIND_ACTION).setComponent(ComponentName(STORE, SERVICE))
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            this.connection = connection
        } else {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        }
    }

    override fun endConnection() {
        val bound = connection
        connection = null
        service = null
        bound?.let { context.unbindService(it) }
    }

    /** Asks the referrer service for the referrer of this app's install. */
    override val installReferrer: ReferrerDetails
        get() {
            val binder = service ?: throw IllegalStateException("Service not connected. Please start a connection before using the service.")
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                data.writeBundle(Bundle().apply { putString("package_name", context.packageName) })
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                reply.readException()
                return ReferrerDetails(reply.readBundle(javaClass.classLoader)?.getString("install_referrer") ?: "")
            } finally {
                data.recycle()
                reply.recycle()
            }
        }

    companion object {
        const val STORE = "com.android.vending"
        const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
        const val BIND_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        const val DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService"
    }
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

/**
 * Holds only the referrer string, which the library's ReferrerDetails also gives, but lacks its
 * click and install-begin timestamps and its Google Play Instant flag.
 */
class ReferrerDetails(val installReferrer: String)
