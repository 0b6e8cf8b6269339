// Stand-in for Amazon Device Messaging (com.amazon.device.messaging, amazon-device-messaging.jar), not served by Maven Central.
package com.amazon.device.messaging

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * ADM runs only on Amazon devices. Elsewhere [isSupported] is false and registration does nothing,
 * as with the real library on a non-Amazon device.
 */
class ADM(private val context: Context) {
    fun isSupported(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /** Null until the ADM service has delivered a registration id. */
    val registrationId: String? get() = null

    fun startRegister() {
        if (!isSupported()) throw IllegalStateException("ADM is not supported on this device")
    }

    fun startUnregister() {
        if (!isSupported()) throw IllegalStateException("ADM is not supported on this device")
    }
}

/** Base of the service that receives ADM messages and registration changes. */
abstract class ADMMessageHandlerBase(name: String) : IntentService(name) {
    protected abstract fun onMessage(intent: Intent)
    protected abstract fun onRegistrationError(errorId: String)
    protected abstract fun onRegistered(registrationId: String)
    protected abstract fun onUnregistered(registrationId: String)

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        intent ?: return
        when {
            intent.hasExtra(EXTRA_REGISTRATION_ID) -> onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID) ?: "")
            intent.hasExtra(EXTRA_UNREGISTERED) -> onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED) ?: "")
            intent.hasExtra(EXTRA_ERROR) -> onRegistrationError(intent.getStringExtra(EXTRA_ERROR) ?: "")
            else -> onMessage(intent)
        }
    }

    companion object {
        const val EXTRA_REGISTRATION_ID = "registration_id"
        const val EXTRA_UNREGISTERED = "unregistered"
        const val EXTRA_ERROR = "error"
    }
}

/** Hands the ADM broadcasts on to the given handler service. */
open class ADMMessageReceiver(private val handler: Class<out ADMMessageHandlerBase>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.startService(Intent(intent).setClass(context, handler))
    }
}
