// Stand-in for OPPO game SDK's GameCenterSDK (com.nearme.game.sdk), not served by Maven Central.
package com.nearme.game.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.PayInfo

/**
 * No OPPO account is signed in and nothing is ever paid: the token query fails (not logged in) and
 * a payment ends unpaid (1004, canceled). Answers are posted to the main thread.
 */
class GameCenterSDK private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun doPay(context: Context, payInfo: PayInfo, callback: ApiCallback) {
        handler.post { callback.onFailure("The payment was closed without paying", PAY_CANCELED) }
    }

    fun doGetTokenAndSsoid(callback: ApiCallback) {
        handler.post { callback.onFailure("No account is signed in", NOT_LOGGED_IN) }
    }

    companion object {
        const val PAY_CANCELED = 1004
        const val NOT_LOGGED_IN = 1013

        private val instance = GameCenterSDK()

        @JvmStatic
        fun getInstance() = instance
    }
}
