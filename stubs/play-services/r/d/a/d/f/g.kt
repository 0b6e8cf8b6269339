// Stand-in for the SafetyNet reCAPTCHA client: it verifies the site key and the handle, and
// answers with a token.
package r.d.a.d.f

import android.util.Base64
import com.google.android.gms.common.api.b
import com.google.android.gms.common.api.d
import java.util.UUID
import r.d.a.d.j.i

/**
 * A handle is made for a non-blank site key and stays usable until it is closed. A token is
 * issued for an open handle: it names the app, the site key and the action, and carries a
 * one-time nonce.
 */
class g internal constructor(private val packageName: String) {

    /** Makes a handle for the site key. */
    fun a(siteKey: String): i<f> =
        if (siteKey.isBlank()) i.failed(b(d.DEVELOPER_ERROR, "site key is blank")) else i.succeeded(f(siteKey))

    /** Runs the check for the action and answers with the token. */
    fun a(handle: f, action: c): i<h> {
        if (handle.isClosed) return i.failed(b(d.ERROR, "handle is closed"))
        val token = "$packageName|${handle.siteKey}|${action.type.name}|${System.currentTimeMillis()}|${UUID.randomUUID()}"
        return i.succeeded(h(Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)))
    }

    /** Closes the handle; answers whether it was open. */
    fun a(handle: f): i<Boolean> {
        val wasOpen = !handle.isClosed
        handle.isClosed = true
        return i.succeeded(wasOpen)
    }
}
