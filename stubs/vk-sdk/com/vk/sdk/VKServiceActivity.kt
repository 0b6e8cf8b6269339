// Stand-in for the VK SDK login screen: answers the login intent of VKSdk with the user it carries.
package com.vk.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Shows nothing: the login intent already holds the user made from the request, so the screen hands
 * it back as its result data at once. Declared in the manifest for the login action.
 */
class VKServiceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtras(intent))
        finish()
    }
}
