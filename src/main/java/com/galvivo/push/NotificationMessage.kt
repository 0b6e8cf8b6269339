/*
 * Activity without its own screen that runs when a push notification is opened, and it always
 * finishes in onCreate. It reports the open to the server when an "open" extra is present, saves
 * the push, and clears all notifications, the badge and stored messages. It then either opens a
 * "web" deep link in a viewer or launches the named package and class with the push extras. A
 * component in this app is launched only if it is exported.
 */
package com.galvivo.push

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl

class NotificationMessage : Activity() {
    private val TAG = "NotificationMessage"

    // attachBaseContext{ baseContext } instead of onCreated()
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(HiveActivity.attachBaseContext(it))
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val extras = intent.extras ?: Bundle()

        // Falls back to the application context when the init provider has not set one, so the
        // PushConfig and network calls below have a context.
        if (false == HiveCoreInitProvider.isInitContextInitialized) {
            Configuration.context = applicationContext
        }

        // A missing or blank "open" value skips the open report.
        extras.getString("open")?.takeIf { it.isNotBlank() }?.let {
            PushNetwork.opens(extras) { response ->
                if (response.response.isFailure())
                    LoggerImpl.w(Push.TAG, "[NotificationMessage::onCreate] <PushNetwork.opens> failed ${response.response}")
            }
        }

        PushConfig.saveReceivedPush(this, extras)

        // Check if opening this activity intentionally remove notification from container.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This removes every notification this app is showing, not only the one that was tapped.
        notificationManager.cancelAll()

        // Clear badge at Application Icon
        PushConfig.clearBadge(this)

        // Clear Shared Preferences
        MsgsOfNoticeID.clearAllMsgs(this)

        val deeplink = extras.getString("active")?.takeIf { it.isNotBlank() }
        // A value is taken as a web link only when it is longer than three characters and starts
        // with "web". For example, "web:abc" passes and yields the URL "abc", because substring(4)
        // also drops the character after the prefix.
        if (deeplink != null && deeplink.length > 3 && deeplink.subSequence(0, 3) == "web") {
            val url = deeplink.substring(4)
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A launch failure is only printed, and the activity still finishes.
                this@NotificationMessage.startActivityCatching(this) {
                    it.printStackTrace()
                }
            }

        } else {
            // If no packageName extra is given, this app's own package is used. If className is
            // missing, nothing is launched.
            val pkgName = extras.getString("packageName") ?: application.packageName
            val className = extras.getString("className")

            if (pkgName != null && className != null) {
                val componentName = ComponentName(pkgName, className)
                if (!isLaunchableComponent(componentName)) {
                    LoggerImpl.w(Push.TAG, "[NotificationMessage::onCreate] component is not exported: $componentName")
                    finish()
                    return
                }
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    component = componentName
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // The push extras are passed on so the launched activity can read the payload.
                    putExtras(extras)
                }.run {
                    this@NotificationMessage.startActivityCatching(this)
                }
            }
        }

        finish()
    }

    /**
     * Components in other packages are allowed without a check. A component in this package must
     * exist and be exported, and an unknown one gives false.
     */
    private fun isLaunchableComponent(componentName: ComponentName): Boolean {
        if (componentName.packageName != packageName) return true
        return try {
            packageManager.getActivityInfo(componentName, 0).exported
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
