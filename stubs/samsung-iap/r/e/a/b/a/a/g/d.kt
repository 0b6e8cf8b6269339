// Stand-in for Samsung's in-app purchase SDK IapHelper (shrunk name r.e.a.b.a.a.g.d), not served by Maven Central.
package r.e.a.b.a.a.g

import android.content.Context
import android.os.Handler
import android.os.Looper
import r.e.a.b.a.a.g.a.a_2
import r.e.a.b.a.a.h.a
import r.e.a.b.a.a.h.b
import r.e.a.b.a.a.h.c
import r.e.a.b.a.a.j.d as OwnedItem
import r.e.a.b.a.a.j.e as ProductVo

/**
 * Answers like a Galaxy Store account that owns nothing: product queries give the products of
 * [catalog] that they ask for, owned-item queries succeed empty, a payment ends unpaid (code 1,
 * canceled) and consuming finds nothing owned. Answers are posted to the main thread, as the store
 * delivers them.
 */
class d private constructor(private val context: Context) {
    private var showErrorDialog = true
    private var operationMode = a_2.OPERATION_MODE_PRODUCTION
    private val handler = Handler(Looper.getMainLooper())

    /** setShowErrorDialog */
    fun b(show: Boolean) {
        showErrorDialog = show
    }

    /** setOperationMode */
    fun a(mode: a_2) {
        operationMode = mode
    }

    /** getProductsDetails; an empty id list asks for every product */
    fun a(productIds: String, listener: c) {
        val ids = productIds.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        handler.post { listener.onGetProducts(success(), ArrayList(catalog.filter { ids.isEmpty() || it.f() in ids })) }
    }

    /** consumePurchasedItems */
    fun a(purchaseIds: String, listener: a): Boolean {
        handler.post { listener.onConsumePurchasedItems(r.e.a.b.a.a.j.c().apply { a(-1002, "Item not owned: $purchaseIds") }, null) }
        return true
    }

    /** getOwnedList */
    fun a(productType: String, listener: b): Boolean {
        handler.post { listener.onGetOwnedProducts(success(), ArrayList<OwnedItem>()) }
        return true
    }

    /** startPayment */
    fun a(itemId: String, passThroughParam: String, listener: r.e.a.b.a.a.h.d): Boolean {
        handler.post { listener.onPayment(r.e.a.b.a.a.j.c().apply { a(1, "Payment canceled") }, null) }
        return true
    }

    /** dispose */
    fun e() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun success() = r.e.a.b.a.a.j.c().apply { a(0, "") }

    companion object {
        private var instance: d? = null

        /** The products the app lists in the Galaxy Store; empty until a test fills it. */
        val catalog = mutableListOf<ProductVo>()

        /** getInstance */
        @JvmStatic
        fun b(context: Context): d = instance ?: d(context.applicationContext ?: context).also { instance = it }
    }
}
