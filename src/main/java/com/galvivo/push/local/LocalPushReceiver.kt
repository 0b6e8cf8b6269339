package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

/**
 * Receives the alarm of a local push: posts its notification, sends its broadcast action if it has
 * one, and forgets the push, since each alarm fires once.
 */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        val pushID = extras.getString("pushID") ?: return
        LoggerImpl.d(Push.TAG, "[LocalPushReceiver] onReceive : $pushID")

        PushConfig.showNotification(context, extras, PushConfig.PUSH_KIND_LOCAL)

        extras.getString("broadcastAction")?.takeIf { it.isNotBlank() }?.let {
            context.sendBroadcast(Intent(it).setPackage(context.packageName).putExtras(extras))
        }
        PushResourceHandler.remove(context, pushID)
    }
}
