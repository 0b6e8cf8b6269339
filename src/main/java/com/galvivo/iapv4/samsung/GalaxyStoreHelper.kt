/*
 * Wraps one IapHelper, set to test or production mode from Configuration.zone, and turns its
 * listener calls into Kotlin callbacks that always receive a non-null ErrorVo. When the store
 * returns no error object, or a request call returns false, the callback gets a new ErrorVo() and
 * null data instead. consumeItem chains getOwnedList("all") before any consume request.
 */
package com.galvivo.iapv4.samsung

import android.content.Context
import com.prilerex.hivecore.Configuration
import r.e.a.b.a.a.g.a.a_2 as OperationMode
import r.e.a.b.a.a.g.d as IapHelper
import r.e.a.b.a.a.h.a as ConsumeListener
import r.e.a.b.a.a.h.b as OwnedListListener
import r.e.a.b.a.a.h.c as ProductsListener
import r.e.a.b.a.a.j.b as ConsumeItem
import r.e.a.b.a.a.j.c as ErrorVo
import r.e.a.b.a.a.j.d as OwnedItem
import r.e.a.b.a.a.j.e as ProductVo
import r.e.a.b.a.a.j.f as PurchaseVo

internal class GalaxyStoreHelper(context: Context) {
    /**
     * The mode is chosen once, here, from the zone; a later change to Configuration.zone does not
     * affect this instance, which every method below shares.
     */
    private val iapHelper: IapHelper = IapHelper.b(context).also {
        // show error dialogs
        it.b(true)
        // test operation mode in the test and sandbox zones
        it.a(if (Configuration.zone == Configuration.ZoneType.TEST || Configuration.zone == Configuration.ZoneType.SANDBOX) {
            OperationMode.OPERATION_MODE_TEST
        } else {
            OperationMode.OPERATION_MODE_PRODUCTION
        })
    }

    fun getProductsDetails(productIds: String, callback: (ErrorVo, ArrayList<ProductVo>?) -> Unit) {
        // A null errorVo from the listener becomes ErrorVo() with a null list; otherwise the
        // listener's error object and list pass through unchanged, so callers must check errorVo
        // to learn the outcome.
        iapHelper.a(productIds, ProductsListener { errorVo: ErrorVo?, productList: ArrayList<ProductVo>? ->
            if (errorVo != null) {
                callback(errorVo, productList)
            } else {
                callback(ErrorVo(), null)
            }
        })
    }

    fun consumeItem(marketPid: String, callback: (ErrorVo, OwnedItem?) -> Unit) {
        // The owned-list error object is ignored here; only items whose f() equals marketPid are
        // kept, and only the first match is ever used.
        getOwnedList("all") { _, ownedItems: ArrayList<OwnedItem>? ->
            val ownedList = ownedItems?.filter { it.f() == marketPid }
            // A null owned list or no matching item ends here with ErrorVo() and a null item, and
            // no consume request is sent.
            if (ownedList == null || ownedList.isEmpty()) {
                callback(ErrorVo(), null)
                return@getOwnedList
            }

            // A first match whose j() is "subscription" is handed back without consuming, with an
            // ErrorVo on which a(0, "") has been called.
            if (ownedList[0].j() == "subscription") {
                val emptyErrorVo = ErrorVo()
                emptyErrorVo.a(0, "")
                callback(emptyErrorVo, ownedList[0])
            } else {
                val purchaseId = ownedList[0].m()
                if (!iapHelper.a(purchaseId, ConsumeListener { errorVo: ErrorVo?, consumeList: ArrayList<ConsumeItem>? ->
                        if (errorVo == null) {
                            // no result from the store
                            callback(ErrorVo(), null)
                        } else if (errorVo.b() == 0 && consumeList?.get(0)?.a()
                                ?.toInt() == 0
                        ) { // success to consume
                            // The owned item is returned, not the consume entry.
                            callback(errorVo, ownedList[0])
                        } else {
                            callback(errorVo, null)
                        }
                    })) {
                    // the consume request could not be started
                    callback(ErrorVo(), null)
                }
            }
        }
    }

    fun getOwnedList(
        productType: String,
        callback: (ErrorVo, ArrayList<OwnedItem>?) -> Unit
    ) {
        // When the request call returns false, the callback runs at once, before this method
        // returns, so callers can receive it synchronously.
        if (!iapHelper.a(productType, OwnedListListener { errorVo: ErrorVo?, ownedItems: ArrayList<OwnedItem>? ->
                if (errorVo == null) {
                    // no result from the store
                    callback(ErrorVo(), null)
                } else {
                    callback(errorVo, ownedItems)
                }
            })) {
            callback(ErrorVo(), null)
        }
    }

    fun purchaseItem(
        itemId: String,
        passThroughParam: String = "",
        callback: (ErrorVo, PurchaseVo?) -> Unit
    ) {
        if (!iapHelper.a(itemId, passThroughParam) { errorVo, purchaseVo ->
                if (errorVo == null) {
                    callback(ErrorVo(), null)
                } else {
                    callback(errorVo, purchaseVo)
                }
            }) {
            callback(ErrorVo(), null)
        }
    }

    fun getConsumableOwnedList(callback: (ErrorVo, ArrayList<OwnedItem>?) -> Unit) {
        getOwnedList("item", callback)
    }

    fun getSubscriptionOwnedList(callback: (ErrorVo, ArrayList<OwnedItem>?) -> Unit) {
        getOwnedList("subscription", callback)
    }

    fun disposeIapHelper() {
        iapHelper.e()
    }
}
