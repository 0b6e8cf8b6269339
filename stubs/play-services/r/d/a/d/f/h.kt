// Stand-in for the SafetyNet RecaptchaResultData (shrunk name r.d.a.d.f.h).
package r.d.a.d.f

class h internal constructor(private val token: String) {
    /** The token. */
    fun V(): String = token
}
