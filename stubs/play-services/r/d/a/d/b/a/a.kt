// Stand-in for the Play services Auth entry point of the GoogleApiClient era (shrunk name r.d.a.d.b.a.a).
package r.d.a.d.b.a

import com.google.android.gms.auth.api.signin.GoogleSignInOptions

object a {
    /** The sign-in API. */
    @JvmField
    val e = com.google.android.gms.common.api.a<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API")

    /** The sign-in calls. */
    @JvmField
    val f = com.google.android.gms.auth.api.signin.b()
}
