// Stand-in for the Adjust SDK's facade com.adjust.sdk.Adjust, a client of an outside tracking service; the code calls it by its shrunk name r.a.a.e.
package com.adjust.sdk

import android.content.Context
import android.util.Log
import r.a.a.g
import r.a.a.h

/**
 * Holds the configuration, session parameters, push token and tracked events in memory, and logs
 * each call; nothing leaves the device. Events are tracked only after [a] with a config.
 */
object Adjust {
    private const val TAG = "Adjust"
    var config: g? = null
        private set
    var isResumed = false
        private set
    var pushToken: String? = null
        private set
    val sessionCallbackParameters = LinkedHashMap<String, String>()
    val trackedEvents = mutableListOf<h>()

    /** onCreate: starts the SDK with [config]. */
    @JvmStatic
    fun a(config: g) {
        this.config = config
        Log.d(TAG, "onCreate ${config.appToken} (${config.environment})")
    }

    /** addSessionCallbackParameter. */
    @JvmStatic
    fun a(key: String, value: String?) {
        if (value != null) sessionCallbackParameters[key] = value
    }

    /** removeSessionCallbackParameter. */
    @JvmStatic
    fun a(key: String) {
        sessionCallbackParameters.remove(key)
    }

    /** setPushToken. */
    @JvmStatic
    fun a(token: String, context: Context) {
        pushToken = token
    }

    /** trackEvent. */
    @JvmStatic
    fun a(event: h) {
        if (config == null) {
            Log.w(TAG, "trackEvent ${event.eventToken} before onCreate")
            return
        }
        trackedEvents.add(event)
        Log.d(TAG, "trackEvent ${event.eventToken} revenue=${event.revenue} ${event.currency}")
    }

    /** getSdkVersion. */
    @JvmStatic
    fun b(): String = "stand-in"

    /** onPause. */
    @JvmStatic
    fun c() {
        isResumed = false
    }

    /** onResume. */
    @JvmStatic
    fun d() {
        isResumed = true
    }
}
