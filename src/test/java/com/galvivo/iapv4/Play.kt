package com.galvivo.iapv4

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The test device's Google Play, over the Play Billing stand-in: [sell] lists a product in the
 * stand-in's catalog, and for a test that sets [paying] Play has a card that pays: the flow then ends
 * with a purchase signed with the app's Play key instead of unpaid, which Play keeps as owned until it
 * is consumed. Use with @Config(shadows = [Play::class]).
 */
@Implements(BillingClient::class)
class Play {
    @RealObject
    lateinit var client: BillingClient

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!paying) return Shadow.directlyOn(client, BillingClient::class.java, "launchBillingFlow",
            ClassParameter.from(Activity::class.java, activity), ClassParameter.from(BillingFlowParams::class.java, params))
        val purchase = own(params.productDetailsParamsList[0].productDetails!!.productId, params.obfuscatedAccountId)
        val listener = BillingClient::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(client) as PurchasesUpdatedListener
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(BillingResult.newBuilder().build(), mutableListOf(purchase)) }
        return BillingResult.newBuilder().build()
    }

    @Implementation
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(BillingResult.newBuilder().build(),
            owned.filter { p -> BillingClient.catalog.any { it.productId == p.products[0] && it.productType == params.productType } }.toMutableList())

    @Implementation
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (owned.removeIf { it.purchaseToken == params.purchaseToken }) BillingClient.BillingResponseCode.OK
            else BillingClient.BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult.newBuilder().setResponseCode(code).build(), params.purchaseToken)
    }

    companion object {
        private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        private var orders = 1

        /** The public key Play signs the app's purchases with, as the app's console shows it (base64 X.509). */
        val key: String = Base64.getEncoder().encodeToString(keys.public.encoded)
        val owned = mutableListOf<Purchase>()
        var paying = false

        /** Puts Play on the device: its package, so the SDK finds Play services available. */
        fun install() {
            val pm = RuntimeEnvironment.getApplication().packageManager
            shadowOf(pm).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        }

        /** Lists a product in the app's Play console; subscriptions get one offer. */
        fun sell(pid: String, micros: Long, currency: String, subscription: Boolean = false) {
            val price = JSONObject().put("formattedPrice", "$currency ${micros / 1e6}").put("priceAmountMicros", micros).put("priceCurrencyCode", currency)
            BillingClient.catalog += ProductDetails(JSONObject().put("productId", pid).put("type", if (subscription) "subs" else "inapp").put("title", pid).apply {
                if (subscription) put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("offerToken", "offer.$pid").put("pricingPhases", JSONArray().put(price))))
                else put("oneTimePurchaseOfferDetails", price)
            }.toString())
        }

        /** A paid purchase of the product, signed with the app's Play key, that Play keeps as owned. */
        fun own(pid: String, account: String? = null): Purchase {
            val data = JSONObject().put("orderId", "GPA.${orders++}").put("packageName", RuntimeEnvironment.getApplication().packageName)
                .put("productId", pid).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 1)
                .put("purchaseToken", "token.$orders.$pid").put("obfuscatedAccountId", account).toString()
            return Purchase(data, sign(data)).also { owned += it }
        }

        private fun sign(data: String): String =
            Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA").run { initSign(keys.private); update(data.toByteArray()); sign() })
    }
}
