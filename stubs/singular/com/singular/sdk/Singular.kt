// Stand-in for the Singular SDK (com.singular.sdk:singular_sdk), not served by Maven Central.
package com.singular.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class SingularConfig(val apiKey: String, val secret: String) {
    var enableLogging: Boolean = false
}

/**
 * Keeps the configuration, the user id and the reported events in memory; nothing leaves the
 * device.
 */
object Singular {
    private const val TAG = "Singular"
    var config: SingularConfig? = null
        private set
    var fcmDeviceToken: String? = null
        private set
    var customUserId: String? = null
        private set
    var isUnder13 = false
        private set
    var installReferrer: String? = null
        internal set
    val events = mutableListOf<Pair<String, List<Any?>>>()

    @JvmStatic
    fun init(context: Context, config: SingularConfig): Boolean {
        this.config = config
        if (config.enableLogging) Log.d(TAG, "init ${config.apiKey}")
        return true
    }

    @JvmStatic
    fun setFCMDeviceToken(token: String) {
        fcmDeviceToken = token
    }

    /** Returns false, as the SDK does, while init has not run. */
    @JvmStatic
    fun event(name: String, vararg args: Any?): Boolean {
        if (config == null) return false
        events.add(name to args.toList())
        if (config?.enableLogging == true) Log.d(TAG, "event $name ${args.toList()}")
        return true
    }

    @JvmStatic
    fun setCustomUserId(id: String) {
        customUserId = id
    }

    @JvmStatic
    fun unsetCustomUserId() {
        customUserId = null
    }

    @JvmStatic
    fun trackingUnder13() {
        isUnder13 = true
    }
}

/** Takes the referrer from an INSTALL_REFERRER broadcast. */
class SingularInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Singular.installReferrer = intent.getStringExtra("referrer")
    }
}
