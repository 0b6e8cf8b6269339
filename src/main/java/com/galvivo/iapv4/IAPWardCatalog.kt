package com.galvivo.iapv4

import android.content.Context
import android.text.TextUtils
import com.galvivo.IAPV4.IAPV4Type

/**
 * The market selection page used when the server's page cannot be loaded: one link per connected
 * market, each answering with the c2s://marketSelectResult scheme that MarketSelectionSchemeHandler
 * reads. The cancel link gives a result the handler reports as a cancelled selection.
 */
internal object IAPWardCatalog {
    /**
     * The result names MarketSelectionSchemeHandler maps back to a store type.
     */
    private val resultNames = linkedMapOf(
        IAPV4Type.GOOGLE_PLAYSTORE to "google",
        IAPV4Type.HIVE_LEBI to "lebi",
        IAPV4Type.ONESTORE to "onestore",
        IAPV4Type.AMAZON_APPSTORE to "amazon",
        IAPV4Type.SAMSUNG_GALAXYSTORE to "samsung",
        IAPV4Type.HUAWEI_APPGALLERY to "huawei",
        IAPV4Type.HUAWEI_APPGALLERY_CHINA to "huawei_china",
        IAPV4Type.OPPO_APPMARKET to "oppo",
        IAPV4Type.VIVO_APPSTORE to "vivo",
        IAPV4Type.XIAOMI_APPSTORE to "xiaomi",
    )

    fun getShowPaymentLocalHTMLSource(context: Context): String {
        val links = resultNames.filterKeys { IAPV4Impl.isExistMarket(it) }.map { (type, name) ->
            "<p><a href=\"c2s://marketSelectResult?result=$name\">${TextUtils.htmlEncode(type.displayName)}</a></p>"
        }
        val cancel = TextUtils.htmlEncode(context.getString(android.R.string.cancel))
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>" +
                links.joinToString("") +
                "<p><a href=\"c2s://marketSelectResult?result=cancel\">$cancel</a></p></body></html>"
    }
}
