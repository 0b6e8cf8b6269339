// Stand-in for Huawei HMS IAP's IapClient (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap

import android.content.Intent
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper
import com.huawei.hms.support.api.client.Status

/**
 * Declares only some of the calls of HMS IAP's IapClient, which also offers
 * obtainOwnedPurchaseRecord and startIapActivity, among others.
 */
interface IapClient {
    /**
     * Lacks IN_APP_NONCONSUMABLE, which HMS IAP defines as 1.
     */
    object PriceType {
        const val IN_APP_CONSUMABLE = 0
        const val IN_APP_SUBSCRIPTION = 2
    }

    val isEnvReady: Task<IsEnvReadyResult>

    fun obtainProductInfo(req: ProductInfoReq): Task<ProductInfoResult>

    fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult>

    fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq): Task<ConsumeOwnedPurchaseResult>

    fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult>

    fun parsePurchaseResultInfoFromIntent(data: Intent?): PurchaseResultInfo
}

/**
 * Answers like a signed-in HUAWEI ID that owns nothing: the environment is ready, product queries give
 * the products of [Iap.catalog] that they ask for, owned-purchase queries succeed empty, consuming
 * finds nothing owned and a purchase cannot be paid (ORDER_STATE_FAILED).
 */
internal object IapClientImpl : IapClient {
    override val isEnvReady: Task<IsEnvReadyResult>
        get() = Task.succeeded(IsEnvReadyResult())

    override fun obtainProductInfo(req: ProductInfoReq): Task<ProductInfoResult> =
        Task.succeeded(ProductInfoResult(Iap.catalog.filter { it.priceType == req.priceType && it.productId in req.productIds }))

    override fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult> =
        Task.succeeded(OwnedPurchasesResult())

    override fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq): Task<ConsumeOwnedPurchaseResult> =
        Task.failed(IapApiException(Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "Product not owned")))

    override fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult> =
        Task.failed(IapApiException(Status(OrderStatusCode.ORDER_STATE_FAILED, "No payment was made")))

    override fun parsePurchaseResultInfoFromIntent(data: Intent?): PurchaseResultInfo =
        PurchaseResultInfo().apply {
            returnCode = IapClientHelper.parseRespCodeFromIntent(data)
            errMsg = IapClientHelper.parseRespMessageFromIntent(data) ?: ""
            inAppPurchaseData = data?.getStringExtra("inAppPurchaseData") ?: ""
            inAppDataSignature = data?.getStringExtra("inAppDataSignature") ?: ""
        }
}
