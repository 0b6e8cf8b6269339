// Stand-in for Samsung's in-app purchase SDK OwnedProductVo (shrunk name r.e.a.b.a.a.j.d), not served by Maven Central.
package r.e.a.b.a.a.j

import org.json.JSONObject

class d(private val jsonString: String) {
    private val json = JSONObject(jsonString)

    /** itemId */
    fun f(): String = json.optString("mItemId")
    /** type: "item" or "subscription" */
    fun j(): String = json.optString("mType")
    /** jsonString */
    fun k(): String = jsonString
    /** purchaseId */
    fun m(): String = json.optString("mPurchaseId")
}
