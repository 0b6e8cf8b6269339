/*
 * Invisible entry activity: it hands its creation or new intent to AuthV4ProviderWeChat, then
 * finishes at once.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

internal class WXEntryActivity : Activity() {
    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.d("MainActivity", "WXEntryActivity::attachBaseContext")
        // super is called only for a non-null context, wrapped by HiveActivity.attachBaseContext.
        newBase?.let {
            super.attachBaseContext(HiveActivity.attachBaseContext(it))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.d("MainActivity", "WXEntryActivity::onCreate")
        AuthV4ProviderWeChat.onActivityCreated(this)
        // Finishing right after the hand-off keeps this activity off the back stack.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.d("MainActivity", "WXEntryActivity::onNewIntent")
        AuthV4ProviderWeChat.onActivityNewIntent(intent)
        finish()
    }
}
