/*
 * Wraps the Huawei HMS in-app purchase client: it checks that the store environment is ready,
 * fetches product details in batches, pages through owned purchases, consumes purchases and starts
 * the purchase screen. Each call gets an IAP client for HiveActivity.recentActivity and answers
 * through a callback from the task's success or failure listener. The environment check and the
 * purchase flow can launch a resolution activity. Their listeners are then kept in fields and
 * answered later from onActivityResult, matched by the two request codes, so the host activity
 * must forward its results to this class. Product lookup and owned-purchase paging build their
 * results in shared fields across async callbacks, so overlapping calls of the same kind share
 * those collections.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper
import java.security.SecureRandom

class HuaweiStoreHelper {

    /**
     * Chosen lazily, once per instance, from 0..65499, which stays inside the 16-bit range Android
     * accepts for activity request codes.
     */
    private val envReadyRequestCode: Int by lazy {
        val RC = SecureRandom().nextInt(65500)
        if (RC < 0) -RC else RC
    }
    private val purchaseRequestCode: Int by lazy {
        val RC = SecureRandom().nextInt(65500)
        if (RC < 0) -RC else RC
    }

    /**
     * Held from the moment a resolution activity is launched until onActivityResult delivers its
     * outcome; a later launch replaces the stored listener.
     */
    private var purchaseListener: ((Boolean, message: String, PurchaseResultInfo?) -> Unit)? = null
    private var envReadyListener: ((Boolean) -> Unit)? = null

    /**
     * Counts the oversized batches sent during one product lookup, for logging only; it is reset
     * to 0 when the final batch returns.
     */
    private var reqCount = 0

    /**
     * Maximum number of product ids sent in a single obtainProductInfo request; longer lists are
     * split into batches of this size.
     */
    private var reqProductCount = 200
    /**
     * Each entry holds the item, purchase data and signature found at the same index of one
     * owned-purchases page, and entries accumulate across continuation pages.
     */
    private val ownedPurchases = ArrayList<Triple<String, String, String>>()

    /**
     * Copied from the last successful environment check; it stays null until one succeeds.
     */
    internal var accountFlag: Int? = null
        private set
    internal var carrierId: Int? = null
        private set
    internal var carrierCountry: Int? = null
        private set
    /**
     * Gathers product results across batches until the last batch hands the whole list to the
     * caller.
     */
    private var innerGetProductResponse: MutableList<ProductInfo>? =
        ArrayList<ProductInfo>()


    /**
     * Reports true once the environment check succeeds. If the user is not signed in and a
     * resolution exists, the answer is deferred until the sign-in screen returns through
     * onActivityResult.
     */
    fun isHuaweiEnvReady(listener: (Boolean) -> Unit) {
        LoggerImpl.d("[Huawei] isHuaweiEnvReady")
        val task = Iap.getIapClient(HiveActivity.recentActivity)
            .isEnvReady
        task.addOnSuccessListener({ isEnvReadyResult ->
            LoggerImpl.d(
                "[Huawei] isHuaweiEnvReady - success" +
                        "\n    accountFlag - ${isEnvReadyResult.accountFlag}" +
                        "}\n    carrierId - ${isEnvReadyResult.carrierId}" +
                        "\n    country - ${isEnvReadyResult.country}"
            )
            accountFlag = isEnvReadyResult.accountFlag
            // The null-safe calls keep a missing carrier or country as null instead of parsing it.
            carrierId = isEnvReadyResult.carrierId?.toInt()
            carrierCountry = isEnvReadyResult.country?.toInt()
            listener.invoke(true)
        }).addOnFailureListener { e ->
            when (e) {
                is IapApiException -> {
                    val returnCode = e.statusCode
                    // Only the not-logged-in status with an available resolution triggers the
                    // sign-in screen; every other API error reports false at once.
                    if (returnCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN && e.status.hasResolution()) {
                        try {
                            LoggerImpl.d("[Huawei] isHuaweiEnvReady - failure(resolution):\n ${e.status}")
                            this.envReadyListener = listener
                            e.status.startResolutionForResult(
                                HiveActivity.recentActivity, this.envReadyRequestCode
                            )
                        } catch (exp: IntentSender.SendIntentException) {
                            LoggerImpl.w("[Huawei] isHuaweiEnvReady - failure(exception):\n $exp")
                            LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status}")
                            listener.invoke(false)
                        }
                    } else {
                        LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status}")
                        listener.invoke(false)
                    }
                }
                else -> {
                    LoggerImpl.w(
                        "[Huawei] isHuaweiEnvReady - failed(unknown):\n $e"
                    )
                    listener.invoke(false)
                }
            }
        }
    }

    /**
     * Sends one product-info request. A failure yields an empty list instead of an error, so the
     * batching code keeps going.
     */
    private fun innerGetProductData(
        productIdList: List<String>,
        type: Int,
        listener: (MutableList<ProductInfo>) -> Unit
    ) {
        LoggerImpl.d("[Huawei] innerGetProductData")
        val productInfoReq = ProductInfoReq()
        productInfoReq.priceType = type
        productInfoReq.productIds = productIdList
        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainProductInfo(productInfoReq)
        task.addOnSuccessListener { result ->
            listener.invoke(result.productInfoList.toMutableList())

        }.addOnFailureListener { e ->
            listener.invoke(ArrayList<ProductInfo>())
        }
    }

    /**
     * Splits large id lists recursively. For example, 450 ids with a limit of 200 become a request
     * for ids 0..199 and a recursion on the remaining 250, then 200 more and a recursion on the
     * last 50. That last batch appends to the accumulator and hands it to the listener with true.
     * Because failed batches come back empty, the flag is true even when some batches returned
     * nothing.
     */
    private fun internalObtainProductInfo(
        productIdList: List<String>,
        type: Int,
        listener: (Boolean, List<ProductInfo>) -> Unit
    ) {
        LoggerImpl.d("[Huawei] ObtainProductInfo, reqProductIds size : ${productIdList.size}, reqProductIds info: $productIdList")
        if (productIdList.size > reqProductCount) {
            LoggerImpl.i("[Huawei] more than 100(reqProductCount) PID lists. (request count : ${reqCount++}), type : $type")
            val innerTempPidList = ArrayList<String>()
            // Takes the first reqProductCount ids for this batch; the rest are taken after this
            // batch responds.
            productIdList.forEachIndexed { index, s ->
                if (index < reqProductCount) {
                    innerTempPidList.add(s)
                }
            }

            innerGetProductData(innerTempPidList, type) { resultSet ->
                innerGetProductResponse = innerGetProductResponse?.apply {
                    this.addAll(resultSet)
                } ?: resultSet

                val newInnerTempPidList = ArrayList<String>()
                productIdList.forEachIndexed { index, s ->
                    if (index >= reqProductCount) {
                        newInnerTempPidList.add(s)
                    }
                }
                // recursive
                internalObtainProductInfo(newInnerTempPidList, type, listener)
            }
        } else {
            LoggerImpl.i("[Huawei] less than 100(reqProductCount) PID lists. (request count : $reqCount), type : $type")
            innerGetProductData(productIdList, type) { resultSet ->
                reqCount = 0
                // return all result
                innerGetProductResponse?.let {
                    it.addAll(resultSet)
                    listener.invoke(true, it)
                } ?: listener.invoke(true, resultSet)
            }
        }
    }

    /**
     * Looks up consumables (price type 0) first and subscriptions (price type 2) only after the
     * first pass finishes, then reports both lists together.
     */
    fun obtainProductInfo(
        consumableProductIdList: List<String>,
        subscriptionProductIdList: List<String>,
        listener: (Boolean, List<ProductInfo>, List<ProductInfo>) -> Unit
    ) {
        val consumableReq = ProductInfoReq()
        consumableReq.priceType = 0
        consumableReq.productIds = consumableProductIdList

        val subscriptionReq = ProductInfoReq()
        subscriptionReq.priceType = 2
        subscriptionReq.productIds = subscriptionProductIdList


        // The accumulator is swapped for a fresh list after each pass, so subscription results are
        // not appended to the list already handed over for consumables.
        internalObtainProductInfo(consumableReq.productIds, consumableReq.priceType) { successFlag, result ->
            innerGetProductResponse = ArrayList<ProductInfo>()

            internalObtainProductInfo(subscriptionReq.productIds, subscriptionReq.priceType) { retFlag, retResult ->
                innerGetProductResponse = ArrayList<ProductInfo>()
                // The combined flag is true if either pass reports success.
                listener.invoke(successFlag || retFlag, result, retResult)
            }
        }
    }

    /**
     * Clears the previous result before paging begins, since every page appends to the same list.
     */
    fun obtainOwnedPurchases(
        priceType: Int,
        listener: (Boolean, message: String, List<Triple<String, String, String>>) -> Unit
    ) {
        ownedPurchases.clear()
        val obtainOwnedPurchasesReq = OwnedPurchasesReq()
        obtainOwnedPurchasesReq.priceType = priceType
        internalObtainOwnedPurchases(obtainOwnedPurchasesReq, listener)
    }

    private fun internalObtainOwnedPurchases(
        obtainOwnedPurchasesReq: OwnedPurchasesReq,
        listener: (Boolean, message: String, List<Triple<String, String, String>>) -> Unit
    ) {

        // (if the continuationToken is Non-null with true, re-execution.)
        LoggerImpl.d("[Huawei] obtainOwnedPurchases")
        val task = Iap.getIapClient(HiveActivity.recentActivity)
            .obtainOwnedPurchases(obtainOwnedPurchasesReq)
        task.addOnSuccessListener { result ->


            if (result?.inAppPurchaseDataList != null) {
                // The item, purchase-data and signature lists are read at the same index, so they
                // are treated as parallel lists of equal length.
                val size = result.inAppPurchaseDataList.size ?: 0
                var index = 0
                if (size > 0) {
                    do {
                        ownedPurchases.add(
                            Triple(
                                result.itemList[index],
                                result.inAppPurchaseDataList[index],
                                result.inAppSignature[index]
                            )
                        )
                        index++
                    } while (index < size)
                }
            }

            // A blank or missing continuation token means the last page has arrived. Otherwise the
            // same request object is reused with the token set, and the next page appends to
            // ownedPurchases.
            if (result.continuationToken.isNullOrBlank()) {
                listener.invoke(true, "success", this@HuaweiStoreHelper.ownedPurchases)
            } else {
                obtainOwnedPurchasesReq.continuationToken = result.continuationToken
                internalObtainOwnedPurchases(obtainOwnedPurchasesReq, listener)
            }

        }.addOnFailureListener { e ->

            val errMsg: String = when (e) {
                is IapApiException -> {
                    "obtainOwnedPurchases - failed(IapApiException):\n ${e.status}"
                }
                else -> {
                    "obtainOwnedPurchases - failed(unknown):\n $e"
                }
            }
            LoggerImpl.w(errMsg)
            // On failure the listener still gets every purchase collected from pages that
            // succeeded earlier.
            listener.invoke(false, errMsg, this@HuaweiStoreHelper.ownedPurchases)
        }
    }

    /**
     * Consumes the purchase identified by its token; success means a return code of 0 in the
     * result, not just a completed task.
     */
    fun consumeOwnedPurchase(purchaseToken: String, listener: (Boolean, String) -> Unit) {
        LoggerImpl.d("[Huawei] consumeOwnedPurchase")
        val req = ConsumeOwnedPurchaseReq()
        req.purchaseToken = purchaseToken
        val task =
            Iap.getIapClient(HiveActivity.recentActivity).consumeOwnedPurchase(req)
        task.addOnSuccessListener { result ->
            if (result.returnCode == 0) {
                listener.invoke(true, "success")
            } else {
                listener.invoke(
                    false,
                    "consumeOwnedPurchase - failed.\n ${result.errMsg}\n ${result.status}"
                )
            }

        }.addOnFailureListener { e ->
            val errMsg: String
            when (e) {
                is IapApiException -> {
                    errMsg = "consumeOwnedPurchase - failed(IapApiException):\n ${e.status}"
                }
                else -> {
                    errMsg = "consumeOwnedPurchase - failed(unknown):\n $e"
                }
            }
            LoggerImpl.w(errMsg)
            listener.invoke(false, errMsg)
        }
    }

    /**
     * Builds a purchase request from the product's id and price type, and sets the developer
     * payload only when one is given.
     */
    fun createPurchaseIntent(
        product: ProductInfo,
        developerPayload: String?,
        listener: (Boolean, message: String, PurchaseResultInfo?) -> Unit
    ) {
        LoggerImpl.d("[Huawei] createPurchaseIntent")

        val req = PurchaseIntentReq().apply {
            productId = product.productId
            priceType = product.priceType
            developerPayload?.let { this.developerPayload = it }
        }

        Iap.getIapClient(HiveActivity.recentActivity).createPurchaseIntent(req).addOnSuccessListener { result ->
            if (result.status.hasResolution()) {
                this.purchaseListener = listener
                result.status.startResolutionForResult(
                    HiveActivity.recentActivity,
                    purchaseRequestCode
                )
            } else {
                val message =
                    "createPurchaseIntent success but invalid status. ${result.status}"
                LoggerImpl.w(message)
                listener.invoke(
                    false,
                    message,
                    null
                )
            }
        }.addOnFailureListener { e ->
            val errMsg: String
            when (e) {
                is IapApiException -> {
                    errMsg = "obtainOwnedPurchases - failed(IapApiException):\n ${e.status}"
                }
                else -> {
                    errMsg = "obtainOwnedPurchases - failed(unknown):\n $e"
                }
            }
            LoggerImpl.w(errMsg)
            listener.invoke(false, errMsg, null)
        }
    }

    /**
     * Routes activity results by request code, and ignores codes that belong to neither flow.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == envReadyRequestCode) {
            val errCode = IapClientHelper.parseRespCodeFromIntent(data)
            val message = IapClientHelper.parseRespMessageFromIntent(data)
            LoggerImpl.i("isHuaweiEnvReady - resolution result: $errCode(${errCode == 0}): $message")
            // A response code of 0 in the intent means the sign-in resolution succeeded and the
            // environment is ready.
            this.envReadyListener?.invoke(errCode == 0)
        } else if (requestCode == purchaseRequestCode) {
            // True here only means result data came back. The caller must read the return code in
            // PurchaseResultInfo to tell whether the payment went through.
            if (data != null) {
                val purchaseResultInfo =
                    Iap.getIapClient(HiveActivity.recentActivity)
                        .parsePurchaseResultInfoFromIntent(data)

                // Replaces a blank message with a placeholder, so the listener always gets a
                // non-empty message string.
                if ( purchaseResultInfo.errMsg.isNullOrBlank() ) {
                    purchaseResultInfo.errMsg = "unknown(null) error"
                }
                this@HuaweiStoreHelper.purchaseListener?.invoke(
                    true,
                    purchaseResultInfo.errMsg,
                    purchaseResultInfo
                )
            } else {
                this@HuaweiStoreHelper.purchaseListener?.invoke(
                    false,
                    "purchase result data invalid.($resultCode)",
                    null
                )
            }
        }
    }
}
