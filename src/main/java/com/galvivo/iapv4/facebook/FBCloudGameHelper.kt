/*
 * Wraps the cloud-gaming InAppPurchaseLibrary for catalog lookup, purchase listing, readiness,
 * purchase and consumption, turning each raw response into a success flag plus typed results. Each
 * public method hands the library a lambda that forwards the response to a private handler. The
 * handler checks in a fixed order: a null response, then a non-null a(), then the payload from c()
 * or d(), and only then parses it into FBCloudGameProduct or FBCloudGamePurchase objects. The only
 * shared state is the Context passed to every library call. consumePurchase chains two library
 * calls, first listing purchases to find a token and then consuming it.
 */
package com.galvivo.iapv4.facebook

import android.content.Context
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.facebook.j0
import com.facebook.q0
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

class FBCloudGameHelper(private val context: Context) {

    /**
     * Get catalog from store
     */
    fun getCatalog(callback: (Boolean, ArrayList<FBCloudGameProduct>?) -> Unit) {
        // The library invokes the lambda with its response, and the result reaches the caller only
        // through callback, never as a return value.
        InAppPurchaseLibrary.getCatalog(context) { onGetCatalogResult(callback, it) }
    }

    /**
     * Handles the getCatalog() response and reports the parsed products
     */
    private fun onGetCatalogResult(callback: (Boolean, ArrayList<FBCloudGameProduct>?) -> Unit, graphResponse: q0?) {
        if (graphResponse == null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse == null")
            callback(false, null)
            return
        }

        // A non-null a() is treated as failure before the payload is looked at; unlike
        // getPurchases, the catalog callback has no slot to pass a() on, so the caller only sees
        // false.
        if (graphResponse.a() != null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.error != null")
            LoggerImpl.w("[HiveIAP] graphResponse: $graphResponse")
            callback(false, null)
            return
        }

        if (graphResponse.c() == null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() jsonArray is null")
            callback(false, null)
            return
        }

        LoggerImpl.i("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.jsonArray != null")

        try {
            // c() was checked non-null just above, so the empty-array fallback only matters if a
            // second call returned null, in which case the loop runs zero times and ends in the
            // empty-list failure below.
            val jsonArray = graphResponse.c() ?: JSONArray()
            val products = ArrayList<FBCloudGameProduct>()

            jsonArray.apply {
                for (i in 0 until length()) {
                    // getJSONObject throws if an element is not a JSON object, which lands in the
                    // catch and fails the whole catalog rather than skipping that element.
                    val item = getJSONObject(i)
                    val product = FBCloudGameProduct(item)
                    products.add(product)
                }
            }

            // An empty catalog counts as failure: a response array of 0 items gives
            // callback(false, null), while 2 items give callback(true, list of 2). getPurchases,
            // by contrast, reports an empty array as success.
            if (products.isNotEmpty()) {
                callback(true, products)
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() products is empty.")
                callback(false, null)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() Exception: ${e.message}")
            callback(false, null)
        }
    }

    /**
     * Get purchases from store
     */
    fun getPurchases(callback: (Boolean, j0?, ArrayList<FBCloudGamePurchase>?) -> Unit) {
        InAppPurchaseLibrary.getPurchases(context) { onGetPurchasesResult(callback, it) }
    }

    /**
     * Handles the getPurchases() response and reports the parsed purchases
     */
    private fun onGetPurchasesResult(callback: (Boolean, j0?, ArrayList<FBCloudGamePurchase>?) -> Unit, graphResponse: q0?) {
        /* Check response */
        if (graphResponse == null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse == null")
            callback(false, null, null)
            return
        }

        /* Check error */
        graphResponse.a()?.let {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.error != null")
            LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
            callback(false, graphResponse.a(), null)
            return
        }

        /* Read purchase */
        graphResponse.c()?.let { it ->
            LoggerImpl.i("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null")
            try {
                val jsonArray = graphResponse.c() ?: JSONArray()
                val purchases = ArrayList<FBCloudGamePurchase>()

                jsonArray.apply {
                    for (i in 0 until length()) {
                        val item = getJSONObject(i)
                        val purchase = FBCloudGamePurchase(item)
                        purchases.add(purchase)
                    }
                }
                // An empty array is a success here and yields callback(true, null, empty list);
                // consumePurchase then finds no match and reports false.
                callback(true, null, purchases)
                return
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null Exception ${e.message}")
                callback(false, null, null)
                return
            }
        }

        // Reached only when c() returned null; a() was null, so no error object is passed.
        LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() else")
        callback(false, null, null)
    }

    /**
     * Calls InAppPurchaseLibrary.onReady()
     */
    fun onReady(callback: (Boolean) -> Unit) {
        InAppPurchaseLibrary.onReady(context) { onReadyResult(callback, it) }
    }

    /**
     * Handles the onReady() response; an empty jsonObject means success
     */
    private fun onReadyResult(callback: (Boolean) -> Unit, graphResponse: q0?) {
        /* Check response */
        if (graphResponse == null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse == null")
            callback(false)
            return
        }

        /* Check error */
        if (graphResponse.a() != null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse.error != null")
            LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
            callback(false)
            return
        }

        /* Read jsonObject */
        graphResponse.d()?.let {
            if (it.length() == 0) {
                callback(true)
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is not empty.")
                callback(false)
            }
        } ?: run {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is null")
            callback(false)
        }
    }

    /**
     * Request a purchase from the store
     *
     * @param productId selected product id
     * @param developerPayload optional
     */
    fun purchase(productId: String, developerPayload: String?, callback: (Boolean, j0?, FBCloudGamePurchase?) -> Unit) {
        // developerPayload is passed through unchanged, including null; the result comes back
        // through onPurchaseResult.
        InAppPurchaseLibrary.purchase(context, productId, developerPayload) { onPurchaseResult(callback, it) }
    }

    /**
     * Handles the purchase() response and reports the purchase on success
     */
    private fun onPurchaseResult(callback: (Boolean, j0?, FBCloudGamePurchase?) -> Unit, graphResponse: q0?) {
        /* Check response */
        if (graphResponse == null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse == null")
            callback(false, null, null)
            return
        }

        /* Check error */
        graphResponse.a()?.let {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse.error != null")
            LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
            callback(false, graphResponse.a(), null)
            return
        }

        // Any non-null d() counts as success without checking its keys; missing fields simply take
        // the defaults set by FBCloudGamePurchase, such as an empty purchaseToken.
        graphResponse.d()?.let {
            LoggerImpl.i("[HiveIAP] FBCloudGameHelper purchase() graphResponse.jsonObject != null")
            val purchase = FBCloudGamePurchase(graphResponse.d() ?: JSONObject())
            callback(true, null, purchase)
            return
        }

        LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.purchase() else")
        callback(false, null, null)
    }

    /**
     * 상품 구매를 소비 처리한다.
     */
    fun consumePurchase(marketPid: String, callback: (Boolean, j0?, FBCloudGamePurchase?) -> Unit) {
        // Consumption needs the purchase token, which this method doesn't receive, so it first
        // lists purchases and uses that list's entry for marketPid. If getPurchases fails, its
        // error object is not forwarded; the callback gets (false, null, null).
        getPurchases { result, error, purchases ->
            if (result) {
                // find returns the first entry whose productID equals marketPid, so with two
                // purchases of the same product only the first listed is consumed; isConsumed is
                // not checked.
                val purchase = purchases?.find { it.productID == marketPid }
                if (purchase == null) {
                    callback(false, null, null)
                    return@getPurchases
                }

                // Runs inside the getPurchases callback, so the two library calls happen one after
                // the other and the consume response reaches onConsumePurchaseResult with the
                // purchase captured here.
                InAppPurchaseLibrary.consumePurchase(
                    context,
                    purchase.purchaseToken
                ) { onConsumePurchaseResult(callback, purchase, it) }
            } else {
                callback(false, null, null)
            }
        }
    }

    /**
     * Handles the consumePurchase() response
     *
     * @param purchase the purchase being consumed, reported on success
     */
    private fun onConsumePurchaseResult(
        callback: (Boolean, j0?, FBCloudGamePurchase?) -> Unit,
        purchase: FBCloudGamePurchase?,
        graphResponse: q0?
    ) {
        /* Check response */
        if (graphResponse == null) {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse == null")
            callback(false, null, null)
            return
        }

        /* Check error */
        graphResponse.a()?.let {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse.error != null")
            LoggerImpl.w("[HiveIAP] graphResponse: $graphResponse, graphResponse.error: ${graphResponse.a()}")
            callback(false, graphResponse.a(), null)
            return
        }

        /* An empty jsonObject means the purchase was consumed */
        graphResponse.d()?.let {
            if (it.length() == 0) {
                callback(true, null, purchase)
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() jsonObject is not empty.")
                callback(false, null, null)
            }
        } ?: run {
            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() else")
            callback(false, null, null)
        }
    }

}
