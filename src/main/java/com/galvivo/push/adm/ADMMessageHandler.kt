/*
 * Handles Amazon Device Messaging callbacks. Each incoming message is posted as a remote-kind
 * notification through PushConfig, and registration changes store or remove the ADM registration
 * id in Property. A background flag in the companion, set through setInBackground, decides whether
 * a message also raises the missed count and replaces the most recent missed text. That state is
 * read and written under the companion's lock.
 */
package com.galvivo.push.adm

import android.content.Intent
import android.os.Bundle
import com.amazon.device.messaging.ADMMessageHandlerBase
import com.amazon.device.messaging.ADMMessageReceiver
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys

/**
 * Receives ADM messages and registration changes. A message is posted as a notification; while
 * the app is in the background it also counts as missed, so the app can clear it on resume.
 */
class ADMMessageHandler : ADMMessageHandlerBase(ADMMessageHandler::class.java.name) {

    /** Hands the ADM broadcasts to this handler. */
    class Receiver : ADMMessageReceiver(ADMMessageHandler::class.java)

    override fun onMessage(intent: Intent) {
        /**
         * A message without extras is still posted, built from an empty bundle.
         */
        val extras = intent.extras ?: Bundle()
        LoggerImpl.d(Push.TAG, "[ADMMessageHandler] onMessage : $extras")
        Configuration.context = applicationContext
        synchronized(Companion) {
            if (inBackground) {
                numberOfMissedMessages++
                mostRecentMissedMessage = extras.getString("msg") ?: ""
            }
        }
        PushConfig.showNotification(this, extras, PushConfig.PUSH_KIND_REMOTE)
    }

    override fun onRegistrationError(errorId: String) {
        LoggerImpl.w(Push.TAG, "[ADMMessageHandler] onRegistrationError : $errorId")
    }

    override fun onRegistered(registrationId: String) {
        LoggerImpl.d(Push.TAG, "[ADMMessageHandler] onRegistered")
        Configuration.context = applicationContext
        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, registrationId)
        Property.INSTANCE.writeProperties()
        // Only the first registered push entry of type ADM gets the new token; with no such entry,
        // nothing more happens.
        PushImpl.remotePushList.firstOrNull { it.remotePushType == PushImpl.RemotePushType.ADM }
            ?.registerToken(null, "token")
    }

    override fun onUnregistered(registrationId: String) {
        LoggerImpl.d(Push.TAG, "[ADMMessageHandler] onUnregistered")
        Property.INSTANCE.removeValue(PushKeys.REGID_AMAZON)
        Property.INSTANCE.writeProperties()
    }

    companion object {
        /**
         * Starts true, so messages that arrive before the first setInBackground(false) count as
         * missed.
         */
        private var inBackground = true
        private var numberOfMissedMessages = 0
        /**
         * setInBackground does not clear this, so it keeps the last missed text after the count
         * resets.
         */
        private var mostRecentMissedMessage = ""

        /** Leaving the background clears the missed count. */
        @Synchronized
        fun setInBackground(isInBackground: Boolean) {
            inBackground = isInBackground
            if (!isInBackground) numberOfMissedMessages = 0
        }

        @Synchronized
        fun getNumberOfMissedMessages(): Int = numberOfMissedMessages

        @Synchronized
        fun getMostRecentMissedMessage(): String = mostRecentMissedMessage
    }
}
