// Stand-in for Samsung's in-app purchase SDK ConsumeVo (shrunk name r.e.a.b.a.a.j.b), not served by Maven Central.
package r.e.a.b.a.a.j

import org.json.JSONObject

class b(private val jsonString: String) {
    private val json = JSONObject(jsonString)

    /** statusCode */
    fun a(): String? = json.optString("mStatusCode").ifEmpty { null }
}
