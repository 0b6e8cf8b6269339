/*
 * Android calls both methods on this service, and each first sets Configuration.context to the
 * application context before handing work on. A new token goes to the FCM instance that
 * BaseRemotePush holds, and is dropped when that instance is missing or not an FCM.
 */
package com.galvivo.push.fcm

import android.os.Bundle
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages and token changes. A message's data is posted as a notification.
 */
class FCMService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        LoggerImpl.d(Push.TAG, "[FCMService] onNewToken")
        Configuration.context = applicationContext
        (BaseRemotePush.getInstance(PushImpl.RemotePushType.FCM) as? FCM)?.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        LoggerImpl.d(Push.TAG, "[FCMService] onMessageReceived : ${message.data}")
        Configuration.context = applicationContext
        val data = Bundle()
        // Each data entry becomes a string extra under the same key, so the notification reads
        // remote and local pushes alike.
        message.data.forEach { (key, value) -> data.putString(key, value) }
        PushConfig.showNotification(this, data, PushConfig.PUSH_KIND_REMOTE)
    }
}
