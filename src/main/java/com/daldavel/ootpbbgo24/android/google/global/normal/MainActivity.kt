/*
 * The game's launch activity. It wraps its base context through HiveActivity, sets itself as the
 * SDK context, then starts the engine view and calls AuthV4.setup. Every lifecycle and result
 * callback goes to HiveActivity, and the main lifecycle steps also go to the engine view. Coming
 * up, the engine resumes before the SDK. Going down, the order is reversed: the SDK first, then
 * the engine, then the platform.
 */
package com.daldavel.ootpbbgo24.android.google.global.normal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import uk.co.welbenor.java.PISDVIEW

/**
 * The game's launcher: it hands the SDK its context and forwards its lifecycle to it, as a game does,
 * runs the engine's view and sets the SDK up.
 */
class MainActivity : Activity() {
    /**
     * Assigned in onCreate, which runs before every other callback that reads it.
     */
    private lateinit var engineView: PISDVIEW

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set ahead of every other SDK call in this method, including the configuration read
        // logged just below.
        com.galvivo.Configuration.context = this
        HiveActivity.onCreate(this, savedInstanceState)
        Log.i(TAG, "configuration: appId=${com.galvivo.Configuration.appId}, zone=${com.galvivo.Configuration.zone}")
        // The data the engine ships is not signed with a key of its own here.
        engineView = PISDVIEW(this, BuildConfig.VERSION_CODE, null, null)
        engineView.Start()
        // Called only after the engine view has started. The listener only logs the result, the
        // auto sign-in flag, the did and the provider list.
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: com.galvivo.ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
                Log.i(TAG, "setup: $result, isAutoSignIn=$isAutoSignIn, did=$did, providers=$providerTypeList")
            }
        })
    }

    override fun onStart() {
        super.onStart()
        HiveActivity.onStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        HiveActivity.onRestart(this)
    }

    override fun onResume() {
        super.onResume()
        engineView.Resume()
        HiveActivity.onResume(this)
    }

    override fun onPause() {
        HiveActivity.onPause(this)
        // Paused after the SDK and before super.onPause, the mirror of the order in onResume.
        engineView.Pause()
        super.onPause()
    }

    override fun onStop() {
        HiveActivity.onStop(this)
        engineView.Stop()
        super.onStop()
    }

    override fun onDestroy() {
        HiveActivity.onDestroy(this)
        engineView.Destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the engine and the SDK receive every result, whatever its requestCode; the engine
        // gets it first.
        engineView.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        HiveActivity.onNewIntent(this, intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        HiveActivity.onConfigurationChanged(this, newConfig)
    }

    private companion object {
        const val TAG = "OOTPBBGO24"
    }
}
