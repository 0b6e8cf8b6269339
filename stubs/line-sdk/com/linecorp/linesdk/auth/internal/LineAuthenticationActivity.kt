// Stand-in for the LINE SDK login screen: answers the login intent of LineLoginApi with the user it carries.
package com.linecorp.linesdk.auth.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Shows nothing: the login intent already holds the user made from the request, so the screen hands
 * it back as its result data at once. Declared in the manifest for the login action.
 */
class LineAuthenticationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtras(intent))
        finish()
    }
}
