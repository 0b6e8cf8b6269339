// Stand-in for the Play services sign-in screen: answers the sign-in intent of [a] with the account it carries.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Shows nothing: the sign-in intent already holds the account made from the request, so the screen
 * hands it back as its result data at once. Declared in the manifest for the sign-in action.
 */
class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtras(intent))
        finish()
    }
}
