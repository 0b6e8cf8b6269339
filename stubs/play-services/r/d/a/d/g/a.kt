// Stand-in for the Play services ProviderInstaller (shrunk name r.d.a.d.g.a).
package r.d.a.d.g

import android.content.Context

object a {
    /** The platform's security provider is used as it is, so there is nothing to install. */
    @JvmStatic
    fun a(context: Context) {
    }
}
