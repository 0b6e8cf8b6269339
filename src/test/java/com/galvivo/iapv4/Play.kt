package com.galvivo.iapv4

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The test device's Google Play, over the Play Billing stand-in: the catalog the app's Play console
 * holds (the stand-in's own account sees none) and, for a test that sets [paying], a card that pays:
 * the flow then ends with a purchase signed with the app's Play key instead of unpaid.
 * Use with @Config(shadows = [Play::class]).
 */
@Implements(BillingClient::class)
class Play {
    @RealObject
    lateinit var client: BillingClient

    @Implementation
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val asked = params.productList.map { it.productId to it.productType }
        listener.onProductDetailsResponse(BillingResult.newBuilder().build(),
            catalog.filter { (it.productId to it.productType) in asked }.toMutableList())
    }

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!paying) return Shadow.directlyOn(client, BillingClient::class.java, "launchBillingFlow",
            ClassParameter.from(Activity::class.java, activity), ClassParameter.from(BillingFlowParams::class.java, params))
        val product = params.productDetailsParamsList[0].productDetails!!.productId
        val data = JSONObject().put("orderId", "GPA.${orders++}").put("packageName", activity.packageName)
            .put("productId", product).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 1)
            .put("purchaseToken", "token.$orders.$product").put("obfuscatedAccountId", params.obfuscatedAccountId).toString()
        val listener = BillingClient::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(client) as PurchasesUpdatedListener
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(BillingResult.newBuilder().build(), mutableListOf(Purchase(data, sign(data)))) }
        return BillingResult.newBuilder().build()
    }

    companion object {
        private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        private var orders = 1

        /** The public key Play signs the app's purchases with, as the app's console shows it (base64 X.509). */
        val key: String = Base64.getEncoder().encodeToString(keys.public.encoded)
        val catalog = mutableListOf<ProductDetails>()
        var paying = false

        /** Puts Play on the device: its package, so the SDK finds Play services available. */
        fun install() {
            val pm = RuntimeEnvironment.getApplication().packageManager
            shadowOf(pm).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        }

        /** A product of the app's console; subscriptions get one offer. */
        fun sell(pid: String, micros: Long, currency: String, subscription: Boolean = false) {
            val price = JSONObject().put("formattedPrice", "$currency ${micros / 1e6}").put("priceAmountMicros", micros).put("priceCurrencyCode", currency)
            catalog += ProductDetails(JSONObject().put("productId", pid).put("type", if (subscription) "subs" else "inapp").put("title", pid).apply {
                if (subscription) put("subscriptionOfferDetails", org.json.JSONArray().put(JSONObject().put("offerToken", "offer.$pid")
                    .put("pricingPhases", org.json.JSONArray().put(price))))
                else put("oneTimePurchaseOfferDetails", price)
            }.toString())
        }

        private fun sign(data: String): String =
            Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA").run { initSign(keys.private); update(data.toByteArray()); sign() })
    }
}
