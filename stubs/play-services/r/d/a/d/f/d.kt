// Stand-in for the SafetyNet RecaptchaActionType (shrunk name r.d.a.d.f.d).
package r.d.a.d.f

class d(val name: String)
