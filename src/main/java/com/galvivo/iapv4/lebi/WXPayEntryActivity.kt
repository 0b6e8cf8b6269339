package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The activity WeChat returns to after a payment. It hands the intent to LebiOnWXPay, which reports
 * the payment result, and closes. The app declares it as ${applicationId}.wxapi.WXPayEntryActivity.
 */
class WXPayEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.d("WeChat", "WXPayEntryActivity onCreate, orderId: $orderId")
        LebiOnWXPay.onActivityCreated(this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }

    companion object {
        /**
         * The Lebi order of the payment in progress, for the log.
         */
        private var orderId: String? = null

        @JvmStatic
        fun setOrderId(orderId: String) {
            this.orderId = orderId
        }
    }
}
