// Stand-in for the Adjust SDK's AdjustConfig (com.adjust.sdk, shrunk to r.a.a.g), not served by Maven Central.
package r.a.a

import android.content.Context

/** The app token and environment, plus the app secret set through [a]. */
class g(val context: Context, val appToken: String, val environment: String) {
    var appSecret: LongArray? = null
        private set

    /** Sets the app secret: its id and its four parts. */
    fun a(secretId: Long, info1: Long, info2: Long, info3: Long, info4: Long) {
        appSecret = longArrayOf(secretId, info1, info2, info3, info4)
    }
}
