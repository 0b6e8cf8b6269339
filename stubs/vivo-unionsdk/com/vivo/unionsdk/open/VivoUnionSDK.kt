// Stand-in for vivo union SDK's VivoUnionSDK (com.vivo.unionsdk.open), not served by Maven Central.
package com.vivo.unionsdk.open

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Nothing is ever paid: a payment ends unpaid (-1, canceled) and the miss-order query finds no
 * orders. Answers are posted to the main thread.
 */
object VivoUnionSDK {
    private val handler = Handler(Looper.getMainLooper())
    private var missOrderEventHandler: MissOrderEventHandler? = null

    @JvmStatic
    fun payV2(activity: Activity, payInfo: VivoPayInfo, callback: VivoPayCallback) {
        handler.post { callback.onVivoPayResult(-1, null) }
    }

    @JvmStatic
    fun registerMissOrderEventHandler(context: Context, eventHandler: MissOrderEventHandler) {
        missOrderEventHandler = eventHandler
    }

    @JvmStatic
    fun queryMissOrderResult(openId: String) {
        val eventHandler = missOrderEventHandler ?: return
        handler.post { eventHandler.process(emptyList()) }
    }

    @JvmStatic
    fun reportOrderComplete(transNoList: List<String>, orderProcessed: Boolean) {
    }
}
