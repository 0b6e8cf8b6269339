/*
 * WebChromeClient for the social dialog's web view that sends page console messages to the debug
 * log.
 */
package com.galvivo.social

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import com.galvivo.analytics.logger.LoggerImpl

internal class SocialDialogChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        super.onConsoleMessage(consoleMessage)
        LoggerImpl.d("SocialDialog consoleMessage message=${consoleMessage.message()} line=${consoleMessage.lineNumber()}")
        // Returning true marks the console message as handled.
        return true
    }
}
