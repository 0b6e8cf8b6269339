// Stand-in for the Play services GoogleApiClient (shrunk name f), for the sign-in API only.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Connecting succeeds when an account with the options' scopes is signed in; otherwise it fails
 * with SIGN_IN_REQUIRED, and the failure's resolution is the sign-in screen. Callbacks run on the
 * main thread.
 */
class f private constructor(
    internal val context: Context,
    private val apis: List<com.google.android.gms.common.api.a<*>>,
    internal val signInOptions: GoogleSignInOptions,
    private val callbacks: List<b>,
    private val failedListeners: List<c>
) {
    private var connected = false
    private var connecting = false
    private val handler = Handler(Looper.getMainLooper())

    /** Connects; the mode is not used. */
    fun a(signInMode: Int) {
        connecting = true
        handler.post {
            connecting = false
            val account = com.google.android.gms.auth.api.signin.a.lastSignedIn
            if (account != null && com.google.android.gms.auth.api.signin.a.a(account, *signInOptions.X())) {
                connected = true
                callbacks.forEach { it.onConnected(null) }
            } else {
                val resolution = com.google.android.gms.auth.api.signin.a.signInIntent(context, signInOptions)
                failedListeners.forEach { it.onConnectionFailed(com.google.android.gms.common.b(d.SIGN_IN_REQUIRED, resolution)) }
            }
        }
    }

    /** Whether the API is part of this client and the client is connected. */
    fun a(api: com.google.android.gms.common.api.a<*>): Boolean = connected && apis.contains(api)

    /** Disconnects. */
    fun d() {
        connected = false
    }

    /** Whether the client is connected. */
    fun g(): Boolean = connected

    /** Whether a connect is in progress. */
    fun h(): Boolean = connecting

    /** Builder. */
    class a(private val context: Context) {
        private val apis = mutableListOf<com.google.android.gms.common.api.a<*>>()
        private var options = GoogleSignInOptions.p
        private val callbacks = mutableListOf<b>()
        private val failedListeners = mutableListOf<c>()

        fun a(api: com.google.android.gms.common.api.a<GoogleSignInOptions>, options: GoogleSignInOptions): a = apply {
            apis.add(api)
            this.options = options
        }

        fun a(callbacks: b): a = apply { this.callbacks.add(callbacks) }

        fun a(listener: c): a = apply { failedListeners.add(listener) }

        fun a(): f = f(context, apis.toList(), options, callbacks.toList(), failedListeners.toList())
    }

    interface b {
        fun onConnected(bundle: Bundle?)

        fun onConnectionSuspended(cause: Int)
    }

    interface c {
        fun onConnectionFailed(result: com.google.android.gms.common.b)
    }
}
