// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), not served by Maven Central.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * Issues a registration token for this app instance. Without a connection to Google's servers the
 * token is made on the device, once per process.
 */
class FirebaseMessaging private constructor() {
    private var currentToken: String? = null

    val token: Task<String>
        get() = synchronized(this) {
            val value = currentToken ?: UUID.randomUUID().toString().replace("-", "").also { currentToken = it }
            Task.forResult(value)
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** Base of the service that receives messages and token changes. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

/** A received message; [data] holds its key/value payload. */
class RemoteMessage(val data: Map<String, String>) {
    val messageId: String? get() = data["google.message_id"]
}
