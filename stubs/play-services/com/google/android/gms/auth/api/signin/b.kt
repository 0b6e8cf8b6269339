// Stand-in for the Play services GoogleSignInApi of the GoogleApiClient era (shrunk name b).
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.common.api.f

class b internal constructor() {
    /** The sign-in screen's intent for the client's options. */
    fun a(client: f): Intent = a.signInIntent(client.context, client.signInOptions)

    /** The result of the sign-in screen. */
    fun a(data: Intent?): d = d(a.a(data).b())

    /** Signs out. */
    fun c(client: f) {
        a.lastSignedIn = null
    }
}
