// Stand-in for ONE store IAP API v16 plugin's PaymentParams (com.skplanet.dodo.helper), not served by Maven Central.
package com.skplanet.dodo.helper

class PaymentParams private constructor(val appId: String, val productId: String, val tid: String?, val gameUserId: String?) {

    class Builder(private val appId: String, private val productId: String) {
        private var tid: String? = null
        private var gameUserId: String? = null

        fun addTid(tid: String) = apply { this.tid = tid }
        fun addGameUserId(gameUserId: String?) = apply { this.gameUserId = gameUserId }
        fun build() = PaymentParams(appId, productId, tid, gameUserId)
    }
}
