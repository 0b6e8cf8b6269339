/*
 * Adapter for NOT_SUPPORT that does nothing on install and reports services as unavailable. It
 * answers the advertising-ID request at once with no ID and tracking not limited.
 */
package com.galvivo.base

import android.content.Context

class NotSupportMarket: MarketProviderAdapter(ProviderType.NOT_SUPPORT) {
    override fun installProvider(context: Context) {
    }

    override fun isServicesAvailable(context: Context, show: Boolean): Boolean = false

    override fun getAdvertisingClientInfo(
        context: Context,
        callback: (id: String?, isLimitAdTracking: Boolean) -> Unit
    ) {
        callback(null, false)
    }
}
