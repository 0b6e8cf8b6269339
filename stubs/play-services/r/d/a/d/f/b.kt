// Stand-in for the SafetyNet reCAPTCHA entry point (shrunk name r.d.a.d.f.b).
package r.d.a.d.f

import android.app.Activity

object b {
    /** The reCAPTCHA client for the activity's app. */
    @JvmStatic
    fun a(activity: Activity): g = g(activity.packageName)
}
