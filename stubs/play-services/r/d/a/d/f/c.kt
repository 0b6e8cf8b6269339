// Stand-in for the SafetyNet RecaptchaAction (shrunk name r.d.a.d.f.c).
package r.d.a.d.f

class c(val type: d)
