// Stand-in for Samsung's in-app purchase SDK PurchaseVo (shrunk name r.e.a.b.a.a.j.f), not served by Maven Central.
package r.e.a.b.a.a.j

import org.json.JSONObject

class f(private val jsonString: String) {
    private val json = JSONObject(jsonString)

    /** dump */
    fun a(): String = json.toString(4)
    /** jsonString */
    fun m(): String = jsonString
    /** passThroughParam */
    fun n(): String = json.optString("mPassThroughParam")
    /** purchaseId */
    fun q(): String = json.optString("mPurchaseId")
}
