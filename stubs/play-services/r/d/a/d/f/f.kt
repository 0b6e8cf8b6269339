// Stand-in for the SafetyNet RecaptchaHandle (shrunk name r.d.a.d.f.f).
package r.d.a.d.f

class f internal constructor(val siteKey: String) {
    internal var isClosed = false
}
