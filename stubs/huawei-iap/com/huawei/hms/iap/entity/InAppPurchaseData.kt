// Stand-in for Huawei HMS IAP's InAppPurchaseData (com.huawei.hms:iap), not served by Maven Central.
package com.huawei.hms.iap.entity

import org.json.JSONObject

/**
 * Reads the purchase token from a purchase's JSON data.
 */
class InAppPurchaseData(inAppPurchaseData: String) {
    val purchaseToken: String = JSONObject(inAppPurchaseData).optString("purchaseToken")
}
