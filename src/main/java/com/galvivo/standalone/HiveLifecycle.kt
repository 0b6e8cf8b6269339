package com.galvivo.standalone

import com.galvivo.base.DataModel
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the SDK's account and setup state, and passes each SDK lifecycle event on to the
 * registered listeners in the order they were registered.
 */
object HiveLifecycle {

    /**
     * Account data of the session. Every field is null until set.
     */
    open class HiveAccount : DataModel() {
        open var vid: String? = null
        open var uid: String? = null
        open var did: String? = null
        open var accessToken: String? = null
        open var uidSession: String? = null
        /** "v4" for an AuthV4 account. */
        var vidType: String? = null
    }

    /**
     * Every event defaults to doing nothing, so a listener overrides only the ones it needs.
     */
    interface HiveLifecycleListener {
        fun onSetupFinished() {}
        fun onInitializeFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
        fun onReset() {}
        fun onProcessUri(uri: String) {}
    }

    private val listeners = CopyOnWriteArrayList<HiveLifecycleListener>()

    private var standAlone = true
    private var setup = false
    private var initializeSdkV1 = false
    private var configProviders: JSONObject? = null

    /** The current account. AuthV4 replaces it on every change of its player. */
    var account = HiveAccount()

    /** The account of the last setup, initialize or sign-in; null after sign-out and reset. */
    var recentHiveAccount: HiveAccount? = null
        private set

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        listeners.addIfAbsent(listener)
    }

    /** False once the engine's C2S module has taken over. */
    fun isStandAlone(): Boolean = standAlone

    fun setStandAlone(standAlone: Boolean) {
        this.standAlone = standAlone
    }

    /** True after AuthV4 setup finished. */
    fun isSetup(): Boolean = setup

    /** True after SDK v1 initialize finished. */
    fun isInitializeSdkV1(): Boolean = initializeSdkV1

    /** True once either entry point, AuthV4 setup or v1 initialize, has finished. */
    fun isSdkSetup(): Boolean = setup || initializeSdkV1

    /** The "providers" object of hive_config given at setup or initialize. */
    fun getHiveConfigProviders(): JSONObject? = configProviders

    /**
     * A missing did of the account is filled with the device's [did], which also fills the current
     * account's when that has none.
     */
    fun onSetupFinished(hiveConfigProviders: JSONObject?, account: HiveAccount, did: String?) {
        setup = true
        start(hiveConfigProviders, account, did)
        listeners.forEach { it.onSetupFinished() }
    }

    /** The SDK v1 counterpart of [onSetupFinished]. */
    fun onInitializeFinished(hiveConfigProviders: JSONObject?, account: HiveAccount, did: String?) {
        initializeSdkV1 = true
        start(hiveConfigProviders, account, did)
        listeners.forEach { it.onInitializeFinished() }
    }

    private fun start(hiveConfigProviders: JSONObject?, account: HiveAccount, did: String?) {
        configProviders = hiveConfigProviders
        if (account.did == null) account.did = did
        if (this.account.did == null) this.account.did = did
        recentHiveAccount = account
    }

    fun onSignIn(hiveAccount: HiveAccount) {
        recentHiveAccount = hiveAccount
        listeners.forEach { it.onSignIn(hiveAccount) }
    }

    fun onSignOut() {
        recentHiveAccount = null
        listeners.forEach { it.onSignOut() }
    }

    /**
     * Clears the account and the setup state, then tells the listeners.
     */
    fun onReset() {
        setup = false
        initializeSdkV1 = false
        account = HiveAccount()
        recentHiveAccount = null
        listeners.forEach { it.onReset() }
    }

    fun onProcessUri(uri: String) {
        listeners.forEach { it.onProcessUri(uri) }
    }
}
