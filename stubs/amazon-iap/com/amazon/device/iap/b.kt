// Stand-in for the Amazon Appstore IAP SDK's PurchasingService (shrunk name com.amazon.device.iap.b), not served by Maven Central.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.d.c
import com.amazon.device.iap.d.d
import com.amazon.device.iap.d.f
import com.amazon.device.iap.d.g
import com.amazon.device.iap.d.h
import com.amazon.device.iap.d.i
import com.amazon.device.iap.d.j
import com.amazon.device.iap.d.k

/**
 * Answers like a device without an Amazon account: user data fails, product data gives the products
 * of [catalog] that it asks for, purchase updates succeed empty, a purchase fails unpaid and
 * fulfilment is ignored. Every answer is posted to the registered listener on the main thread, as the
 * store delivers them.
 */
object b {
    private var listener: a? = null
    private val noUser = j(null, null)

    /** The products the app lists in the Amazon Appstore; empty until a test fills it. */
    val catalog = mutableListOf<c>()

    private fun post(block: (a) -> Unit) {
        val target = listener ?: return
        Handler(Looper.getMainLooper()).post { block(target) }
    }

    /** registerListener */
    fun a(context: Context, listener: a) {
        this.listener = listener
    }

    /** getUserData */
    fun a(): i {
        val requestId = i()
        post { it.onUserDataResponse(k(requestId, k.a.FAILED, noUser)) }
        return requestId
    }

    /** getPurchaseUpdates */
    fun a(reset: Boolean): i {
        val requestId = i()
        post { it.onPurchaseUpdatesResponse(g(requestId, g.a.SUCCESSFUL, noUser, emptyList<h>(), false)) }
        return requestId
    }

    /** getProductData */
    fun a(skus: Set<String>): i {
        val requestId = i()
        val found = catalog.filter { it.n() in skus }.associateBy { it.n() }
        post { it.onProductDataResponse(d(requestId, d.a.SUCCESSFUL, found.toMutableMap(), skus - found.keys)) }
        return requestId
    }

    /** purchase */
    fun a(sku: String): i {
        val requestId = i()
        post { it.onPurchaseResponse(f(requestId, f.a.FAILED, noUser, null)) }
        return requestId
    }

    /** notifyFulfillment */
    fun a(receiptId: String, result: com.amazon.device.iap.d.b) {
    }
}
