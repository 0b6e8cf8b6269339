// Stand-in for the shaded Play services security provider installer.
package shaded.google.play.services.security

import android.content.Context

object SecurityProviders {
    /** The platform's security provider is used as it is, so there is nothing to install. */
    @JvmStatic
    fun install(context: Context) {
    }
}
