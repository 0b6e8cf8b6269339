/*
 * Connects to the store SDK and turns its asynchronous response callbacks into one-shot Kotlin
 * listeners. Each public request stores a listener in a field and calls b, and the matching
 * on…Response override invokes that listener and then clears it. Only one listener of each kind is
 * held, so a second request made before the first one is answered replaces the earlier listener.
 * The inventory map stores receipts from successful purchases and from purchase updates, and
 * notifyFulfillment removes them. The user id and marketplace from onUserDataResponse are reused
 * to build the synthetic failed purchase in onResume.
 */
package com.galvivo.iapv4.amazon

import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.a
import com.amazon.device.iap.b
import com.amazon.device.iap.c.h.c
import com.amazon.device.iap.d.d
import com.amazon.device.iap.d.f
import com.amazon.device.iap.d.g
import com.amazon.device.iap.d.h
import com.amazon.device.iap.d.i
import com.amazon.device.iap.d.k
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

class AmazonStoreHelper : a {

    /**
     * Stays null until a successful onUserDataResponse arrives, and is replaced on every later
     * success.
     */
    var currentAmazonUserId: String? = null
    var currentMarketPlace: String? = null

    /**
     * Read by the delayed check in onResume; if a pause happens during the 5 second wait, the
     * synthetic failure is skipped.
     */
    private var isPause: Boolean = false
    /**
     * Holds the first batch response while getProductData works through lists longer than 100, and
     * later batches merge into its map.
     */
    private var innerGetProductResponse: d? = null
    private var innerGetProductDataListener: ((d) -> Unit)? = null
    private var purchaseListener: ((f) -> Unit)? = null
    private var purchaseUpdateListener: ((g, List<h>) -> Unit)? = null
    /**
     * Keyed by each receipt's d() value, which AmazonReceipt also stores as receiptId.
     */
    private val inventory: MutableMap<String, h> = mutableMapOf()

    init {
        // Runs on construction, passing the app init context and this listener before the activity
        // hand-off and the two initial calls.
        b.a(HiveCoreInitProvider.initContext, this)

        // pass the current activity to the SDK's lifecycle tracking
        com.amazon.a.a.f.a.a().onActivityStarted(HiveActivity.recentActivity)
        com.amazon.a.a.f.a.a().onActivityResumed(HiveActivity.recentActivity)

        // step 1. get user data
        b.a()

        // step 2. get receipt
        b.a(false)
    }

    private fun innerGetProductData(skus: Set<String>, listener: (d) -> Unit) {
        innerGetProductDataListener = listener
        b.a(skus)
    }

    /**
     * Sends ids in chunks of at most 100 and recurses on the rest. For example, 250 ids go out as
     * indices 0–99, then 100–199, then 200–249. Only the last chunk, handled in the else branch,
     * calls the caller's listener, with the merged map. Converting to a set sends duplicate ids
     * only once.
     */
    fun getProductData(pidList: List<String>, listener: (d) -> Unit) {
        if (pidList.size > 100) {
            LoggerImpl.i("[Amazon] more than 100 PID lists.")
            val tPidList = mutableListOf<String>()
            for ((index, pid) in pidList.withIndex()) {
                if (index < 100) {
                    tPidList.add(pid)
                }
            }

            innerGetProductData(tPidList.toSet()) {
                if (innerGetProductResponse == null) {
                    innerGetProductResponse = it
                } else {
                    // Later batches copy their product map into the first response, so entries for
                    // the same key are overwritten by the newer batch.
                    innerGetProductResponse!!.a().putAll(it.a())
                }

                val sPidList = mutableListOf<String>()
                for ((index, pid) in pidList.withIndex()) {
                    if (index >= 100) {
                        sPidList.add(pid)
                    }
                }

                getProductData(sPidList, listener)
            }
        } else {
            LoggerImpl.i("[Amazon] less than 100 PID lists.")
            innerGetProductData(pidList.toSet()) {
                if (innerGetProductResponse == null) {
                    listener.invoke(it)
                } else {
                    val merged = innerGetProductResponse!!
                    // Resets the accumulator before delivery, so the next getProductData call
                    // starts empty.
                    innerGetProductResponse = null
                    merged.a().putAll(it.a())
                    listener.invoke(merged)
                }

                // Cleared so that any later onProductDataResponse is ignored until a new request
                // installs a listener.
                innerGetProductDataListener = null
            }
        }
    }

    fun purchase(sku: String, listener: (f) -> Unit) {
        purchaseListener = listener

        b.a(sku)
    }

    fun getPurchaseUpdates(listener: (g, List<h>) -> Unit) {
        purchaseUpdateListener = listener
        b.a(false)
    }

    /**
     * Repeats the two initial calls on every resume.
     */
    fun onResume() {

        isPause = false

        b.a()
        b.a(false)

        // a purchase still pending 5 seconds after resuming is reported as failed
        if (purchaseListener != null) {
            // If no purchase response has cleared the listener within 5000 ms, and the app has not
            // paused again, the caller gets a FAILED response built from the cached user id and
            // marketplace. A real response that arrives later only updates the inventory, because
            // purchaseListener is then null.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isPause) {
                    purchaseListener?.let {
                        val response = c().apply {
                            a(i())
                            a(f.a.FAILED)
                            a(
                                com.amazon.device.iap.c.h.f().apply {
                                    b(currentAmazonUserId)
                                    a(currentMarketPlace)
                                }
                                    .a()
                            )
                        }.a()
                        it.invoke(response)
                        purchaseListener = null
                    }
                }
            }, 5000)
        }
    }

    fun onPause() {
        isPause = true
    }

    override fun onProductDataResponse(response: d) {
        LoggerImpl.i("[HiveIAP] Amazon onProductDataResponse: $response")
        innerGetProductDataListener?.invoke(response)
    }

    override fun onPurchaseResponse(response: f) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseResponse: $response")

        // A successful receipt is stored in inventory before the listener runs, so a
        // getPurchaseUpdates result already includes it.
        if (response.b() == f.a.SUCCESSFUL) {
            response.a().d().let { uniqueId ->
                response.a().let { amazonReceipt ->
                    inventory[uniqueId] = amazonReceipt
                }
            }
        }

        purchaseListener?.let {
            it.invoke(response)
            purchaseListener = null
        }
    }

    override fun onPurchaseUpdatesResponse(response: g) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseUpdatesResponse: $response")
        if (response.b() == g.a.SUCCESSFUL) {
            if (!response.a().isNullOrEmpty()) {
                for (receipt in response.a()) {
                    // Receipts where f() is true are removed from inventory; all others are added
                    // or replace the entry with the same key.
                    if (receipt.f()) {
                        inventory.remove(receipt.d())
                    } else {
                        receipt.d().let {
                            inventory[it] = receipt
                        }
                    }
                }
            }
        }

        // While d() is true another b.a(false) call is made and the listener waits. Only the final
        // page delivers a copied list of all inventory values.
        if (response.d()) {
            b.a(false)
        } else {
            purchaseUpdateListener?.let {
                it.invoke(response, inventory.values.toList())
                purchaseUpdateListener = null
            }
        }
    }

    override fun onUserDataResponse(response: k) {
        if (response.b() == k.a.SUCCESSFUL) {
            currentAmazonUserId = response.c().c()
            currentMarketPlace = response.c().a()
            LoggerImpl.i("[HiveIAP] Amazon onUserDataResponse - \nuser id: $currentAmazonUserId\nmarket place: $currentMarketPlace")
        } else {
            // A failed response leaves the cached user id and marketplace unchanged.
            LoggerImpl.w("[HiveIAP] Amazon onUserDataResponse failed. statue code: ${response.b()}")
        }
    }

    /**
     * The receipt is removed locally before the FULFILLED call, so it is missing from later update
     * lists even if the SDK reports it again.
     */
    fun notifyFulfillment(receiptId: String) {
        inventory.remove(receiptId)
        b.a(receiptId, com.amazon.device.iap.d.b.FULFILLED)
    }
}
