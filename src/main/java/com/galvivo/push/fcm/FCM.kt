package com.galvivo.push.fcm

import android.content.Context
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.galvivo.standalone.HiveLifecycle
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase Cloud Messaging. initialize keeps the sender ids (given, or else asked from the push
 * server), then fetches the FCM token and registers it with the push server when it is new.
 */
class FCM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {
    init {
        isEnablePush = checkForAvailability(FCM_CLASS)
        packageName = FCM_CLASS
    }

    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(userSenderIDs, cachedAccount)
        if (!isEnablePush) return

        if (userSenderIDs != null && userSenderIDs.isNotEmpty()) {
            PushConfig.saveSenderIDs(context, userSenderIDs)
            requestToken()
        } else {
            PushNetwork.senderId { _, senderIds ->
                if (!senderIds.isNullOrEmpty()) PushConfig.saveSenderIDs(context, senderIds.toTypedArray())
                requestToken()
            }
        }
    }

    private fun requestToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.let { onNewToken(it) }
                } else {
                    LoggerImpl.w(Push.TAG, "[FCM] token failed : ${task.exception}")
                }
            }
            isInitializedPush = true
        } catch (e: Exception) {
            isEnablePush = false
            LoggerImpl.w(Push.TAG, "[FCM] initialize exception : $e")
        }
    }

    /**
     * Stores the token and sends it to the push server when it differs from the stored one, or
     * when the last send failed.
     */
    fun onNewToken(token: String) {
        val stored = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
        if (stored != token) {
            Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
            Property.INSTANCE.writeProperties()
            registerToken(null, "token")
        } else if (isRequireSendToken) {
            registerToken(null, "token")
        }
    }

    companion object {
        private const val FCM_CLASS = "com.google.firebase.messaging.FirebaseMessaging"
    }
}
