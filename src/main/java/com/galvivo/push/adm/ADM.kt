/*
 * Connects Amazon Device Messaging to the BaseRemotePush lifecycle. Construction enables push
 * according to an availability check on the ADM class name. initialize then asks ADM to register
 * and sets isInitializedPush. The pause and resume hooks toggle the background flag on
 * ADMMessageHandler, and onResume cancels the background notification when missed messages exist.
 * onDestroy unregisters only when this instance started registration.
 */
package com.galvivo.push.adm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle

class ADM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {
    init {
        isEnablePush = checkForAvailability(ADM_CLASS)
        packageName = ADM_CLASS
    }

    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(userSenderIDs, cachedAccount)
        if(isEnablePush) {
            try {
                LoggerImpl.d(Push.TAG, "AmazonPush initialize;")
                val adm = com.amazon.device.messaging.ADM(context)
                // Registration starts only when no id is held yet, so on an already registered
                // device isInitializedPush stays false and the pause, resume and destroy hooks do
                // nothing.
                if (adm.isSupported() && adm.registrationId == null) {
                    LoggerImpl.d(Push.TAG, "AmazonPush adm startRegister")
                    adm.startRegister()
                    isInitializedPush = true
                }
            } catch (e: Exception) {
                // Any exception from the ADM calls turns push off, so later lifecycle hooks skip
                // ADM entirely.
                isEnablePush = false
                isInitializedPush = false
                LoggerImpl.d(Push.TAG, "AmazonPush initialize exception : " + e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush disablePush;")
            // Cleared before unregistering so a repeated onDestroy cannot call startUnregister
            // twice.
            isInitializedPush = false
            com.amazon.device.messaging.ADM(context).startUnregister()
        }
    }

    override fun onPause(activity: Activity) {
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onPause;")
            ADMMessageHandler.setInBackground(true)
        }
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onResume;")
            // The missed count is read while the handler still counts as backgrounded.
            val numberOfMissedMessages: Int = ADMMessageHandler.getNumberOfMissedMessages()
            ADMMessageHandler.setInBackground(false)
            if (numberOfMissedMessages > 0) {
                val savedMsg: String = ADMMessageHandler.getMostRecentMissedMessage()
                LoggerImpl.i(Push.TAG, "savedMsg : $savedMsg")
                // Clear the notification shown while the app was in the background
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification id is the drawable's resource id found by name; getIdentifier
                // returns 0 when the name is absent, so id 0 would be cancelled.
                notificationManager.cancel(context.resources.getIdentifier("ic_c2s_notification_small_icon", "drawable", context.packageName))
            }
        }
    }

    companion object {
        /**
         * Fully qualified class name, used both for the availability check and as packageName.
         */
        private const val ADM_CLASS = "com.amazon.device.messaging.ADM"
    }
}
