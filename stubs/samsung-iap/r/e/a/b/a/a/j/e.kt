// Stand-in for Samsung's in-app purchase SDK ProductVo (shrunk name r.e.a.b.a.a.j.e), not served by Maven Central.
package r.e.a.b.a.a.j

import org.json.JSONObject

class e(private val jsonString: String) {
    private val json = JSONObject(jsonString)

    /** itemId */
    fun f(): String = json.optString("mItemId")
    /** type: "item" or "subscription" */
    fun j(): String = json.optString("mType")
    /** jsonString */
    fun k(): String? = jsonString
}
