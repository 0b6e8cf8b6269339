package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.facebook.FacebookActivity
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.server.Server

/** What the auth tests do as the game: start it against the stand-in server and call the public AuthV4 API. */
internal object Game {
    private val NONE = Any()

    /**
     * Starts the app's process and its launcher against the server at url; waits until the launcher's setup is done.
     * These tests play a game that calls the SDK's API itself, so its engine leaves the SDK alone; with bridge, the
     * engine starts the SDK through its bridge, as this app's engine does.
     */
    fun boot(url: String, bridge: Boolean = false): Activity {
        System.setProperty("pisdlib.sdk", if (bridge) "on" else "off")
        Server.point(url, "sandbox")
        AppProcess.start()
        // The launcher logs the answer of its setup: its own, not an earlier method's (once an earlier method has
        // initialized Auth v1, the SDK turns it away).
        val answers = { ShadowLog.getLogsForTag("OOTPBBGO24").count { it.msg.startsWith("setup: ") } }
        val before = answers()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppProcess.await { answers() > before }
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

    /** signIn(type); screens then answers the screens the sign-in shows. */
    fun signIn(type: AuthV4.ProviderType, screens: () -> Unit = {}) = answer<Pair<ResultAPI, PlayerInfo?>> { done ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, player: PlayerInfo?) = done(result to player)
        })
        screens()
    }

    fun signOut() = answer<ResultAPI> { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = done(result)
        })
    }

    /** Signs out if signed in (which signs out of the providers too), so that the next method starts afresh; stops the server. */
    fun signOutAndStop(server: Server) {
        if (AuthV4.getPlayerInfo() != null) signOut()
        server.stop()
    }

    /** checkMaintenance (or with blacklist, checkBlacklist) with isShow; done gets the answer and its entries' titles. */
    fun check(blacklist: Boolean, done: (ResultAPI, List<String>?) -> Unit) {
        val listener = object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, acquiredMaintenance: ArrayList<AuthV4MaintenanceInfo>?) =
                done(result, acquiredMaintenance?.map { it.title })
        }
        if (blacklist) AuthV4.checkBlacklist(true, listener) else AuthV4.checkMaintenance(true, listener)
    }

    /**
     * The next start over activity that match picks, dropping the starts before it. Each start is listed twice by
     * Robolectric, with and without its request code; take reads one of the two lists.
     */
    private fun <T : Any> next(take: () -> T?, intent: (T) -> Intent, match: (Intent) -> Boolean): T {
        var found: T? = null
        AppProcess.await {
            while (found == null) found = (take() ?: break).takeIf { match(intent(it)) }
            found != null
        }
        return found!!
    }

    /** The next HiveUiActivity started over activity. */
    private fun hiveUi(activity: Activity) =
        next({ shadowOf(activity).nextStartedActivity }, { it }) { it.component?.className == HiveUiActivity::class.java.name }

    /**
     * Runs the screen with the given action that the SDK started for a result over activity, as Android would:
     * the Activity that the manifest declares for the intent answers it, and its result goes back to activity.
     */
    fun answerScreen(activity: Activity, action: String) {
        val started = next({ shadowOf(activity).nextStartedActivityForResult }, { it.intent }) { it.action == action }
        val declared = activity.packageManager.resolveActivity(started.intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(declared) as Class<Activity>, Intent(started.intent)).setup().get()
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** Runs the Google sign-in screen the SDK started over activity. */
    fun googleScreen(activity: Activity) = answerScreen(activity, "com.google.android.gms.auth.GOOGLE_SIGN_IN")

    /** Taps view as a finger would. */
    fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    /** The web view dialog the SDK shows in the HiveUiActivity it started over activity. */
    fun webDialog(activity: Activity): AuthV4WebViewDialog {
        val dialog = shownDialog(activity)
        return dialog.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(dialog) as AuthV4WebViewDialog
    }

    /** The page of the web view dialog moves to url (a scheme the page ends with), through the dialog's own client. */
    fun go(dialog: AuthV4WebViewDialog, url: String) {
        shadowOf(dialog.webView).webViewClient.shouldOverrideUrlLoading(dialog.webView, url)
    }

    /** The gamer id page that a provider sign-in shows ends with the scheme that names no player. */
    fun gamerIdPage(activity: Activity) = go(webDialog(activity), "hive://gamerid?player=")

    /** Opens the HiveUiActivity the SDK started over activity, as Android would, and returns it. */
    fun shownScreen(activity: Activity): Activity =
        Robolectric.buildActivity(HiveUiActivity::class.java, hiveUi(activity)).setup().get()

    /** Answers the Facebook screen (login or share) that host started for a result, as its stand-in does. */
    fun facebookScreen(host: Activity) {
        AppProcess.await { shadowOf(host).peekNextStartedActivityForResult() != null }
        val started = shadowOf(host).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(FacebookActivity::class.java, started.intent).setup().get()
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** The texts of the text views under view. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the HiveUiActivity the SDK started over activity, as Android would; returns the dialog it shows. */
    fun shownDialog(activity: Activity): Dialog {
        Robolectric.buildActivity(HiveUiActivity::class.java, hiveUi(activity)).setup()
        AppProcess.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }
}
