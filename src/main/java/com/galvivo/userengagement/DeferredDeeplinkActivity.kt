package com.galvivo.userengagement

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.startActivityCatching

/**
 * Opened by a deep link that arrives before the game has run (a deferred deep link), in the app's
 * scheme with the host "deferreddeeplink" (see the manifest). The link is kept until the download
 * info has been sent with it, then the game is started.
 */
class DeferredDeeplinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.dataString?.let {
            getPreferences(this).edit().putString(KEY_DEFERRED_DEEPLINK_INFO, it).apply()
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivityCatching(it) }
        finish()
    }

    companion object {
        private const val PREFERENCES_NAME = "hive_deferred_deeplink"
        private const val KEY_DEFERRED_DEEPLINK_INFO = "deferred_deeplink_info"

        private fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        /**
         * The stored value of [key], or "" when there is none.
         */
        fun getSharedPreferencesData(key: String): String =
            getPreferences(HiveCoreInitProvider.initContext).getString(key, "") ?: ""

        fun removeSharedPreferencesData(key: String) {
            getPreferences(HiveCoreInitProvider.initContext).edit().remove(key).apply()
        }
    }
}
