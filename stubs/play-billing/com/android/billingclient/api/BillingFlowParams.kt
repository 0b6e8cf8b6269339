// Stand-in for Play Billing's BillingFlowParams (com.android.billingclient:billing), not served by Maven Central.
package com.android.billingclient.api

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val subscriptionUpdateParams: SubscriptionUpdateParams?,
    val obfuscatedAccountId: String?
) {
    object ProrationMode {
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
    }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails?, val offerToken: String?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String?, val replaceProrationMode: Int) {
        class Builder internal constructor() {
            private var oldPurchaseToken: String? = null
            private var replaceProrationMode = 0
            fun setOldPurchaseToken(purchaseToken: String) = apply { this.oldPurchaseToken = purchaseToken }
            fun setReplaceProrationMode(mode: Int) = apply { this.replaceProrationMode = mode }
            fun build() = SubscriptionUpdateParams(oldPurchaseToken, replaceProrationMode)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null
        private var obfuscatedAccountId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }
        fun setObfuscatedAccountId(accountId: String) = apply { obfuscatedAccountId = accountId }
        fun build() = BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams, obfuscatedAccountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
