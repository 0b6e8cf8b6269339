package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.Server

/** What the auth tests do as the game: start it against the stand-in server and call the public AuthV4 API. */
internal object Game {
    private val NONE = Any()

    /** Starts the app's process and its launcher against the server at url; waits until the launcher's setup is done. */
    fun boot(url: String): Activity {
        Server.point(url, "sandbox")
        AppProcess.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppProcess.await { AuthV4Impl.isSetup }
        return activity
    }

    /** Runs call and idles the main looper until it hands over its listener's answer. */
    fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var got: Any? = NONE
        call { got = it }
        AppProcess.await { got !== NONE }
        @Suppress("UNCHECKED_CAST")
        return got as T
    }

    fun setup() = answer<List<Any?>> { done ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) =
                done(listOf(result.isSuccess, isAutoSignIn, did, providerTypeList))
        })
    }

    fun signIn(type: AuthV4.ProviderType) = answer<Pair<ResultAPI, PlayerInfo?>> { done ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?) = done(result to player)
        })
    }

    fun signOut() = answer<ResultAPI> { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = done(result)
        })
    }

    /** checkMaintenance (or with blacklist, checkBlacklist) with isShow; done gets the answer and its entries' titles. */
    fun check(blacklist: Boolean, done: (ResultAPI, List<String>?) -> Unit) {
        val listener = object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, acquiredMaintenance: ArrayList<AuthV4MaintenanceInfo>?) =
                done(result, acquiredMaintenance?.map { it.title })
        }
        if (blacklist) AuthV4.checkBlacklist(true, listener) else AuthV4.checkMaintenance(true, listener)
    }

    /** Opens the HiveUiActivity the SDK started over activity, as Android would; returns the dialog it shows. */
    fun shownDialog(activity: Activity): Dialog {
        AppProcess.await { shadowOf(activity).peekNextStartedActivity() != null }
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        AppProcess.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }
}
