package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieSyncManager
import android.webkit.WebView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.peppermint.Peppermint
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.Game
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.Server

/** What the social tests do as the game: start it, initialize Auth v1 and log a member in on the hub's login page. */
internal object Hub {
    /** Boots the game against server and initializes Auth v1, as a game of the social hub does. */
    fun start(server: Server): Activity {
        val activity = Game.boot(server.url())
        // On a device the first WebView allows CookieSyncManager.getInstance(); the WebView stand-in does not.
        @Suppress("DEPRECATION")
        CookieSyncManager.createInstance(activity)
        val result = Game.answer<ResultAPI> { done ->
            Auth.initialize(object : Auth.AuthInitializeListener {
                override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) = done(result)
            })
        }
        check(result.isSuccess) { "Auth.initialize: $result" }
        return activity
    }

    /**
     * Opens the HiveUiActivity the SDK started over activity and returns the web view of the SocialDialog it
     * shows (which stays hidden until its page has loaded).
     */
    fun dialogWebView(activity: Activity): WebView {
        AppProcess.await { shadowOf(activity).peekNextStartedActivity() != null }
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        AppProcess.await { ShadowDialog.getLatestDialog() is SocialDialog }
        val dialog = ShadowDialog.getLatestDialog()
        return dialog.findViewById(Resource.getViewId(dialog.context, "social_HiveWebview"))
    }

    /**
     * Opens the hub's login dialog through the engine's Peppermint.auth, submits id on the page it loaded
     * (as its user would) and hands the page's answer to the dialog; then logs the account in to Auth v1.
     * Returns what Peppermint.auth reported.
     */
    fun login(activity: Activity, server: Server, id: String): JSONObject {
        var reported: JSONObject? = null
        Peppermint(activity).auth { reported = it }
        val webView = dialogWebView(activity)
        // The dialog posts to the hub's login page, which the WebView stand-in does not load: the test loads it.
        val page = URL(server.url() + "/auth")
        val answer = (page.openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = false
            doOutput = true
            outputStream.use { it.write("id=$id&did=${AuthImpl.getDID()}".toByteArray()) }
            getHeaderField("Location")
        }
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, answer)
        AppProcess.await { reported != null }
        val login = Game.answer<ResultAPI> { done ->
            Auth.login(Auth.LoginType.ACCOUNT, object : Auth.AuthLoginListener {
                override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType, currentAccount: Auth.Account, usedAccount: Auth.Account) = done(result)
            })
        }
        check(login.isSuccess) { "Auth.login: $login" }
        return reported!!
    }

    /** Picks a 40x20 PNG in the gallery that the SDK's picture picker opened over activity, as its user would. */
    fun pickPicture(activity: Activity) {
        val file = File(activity.filesDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val host = Game.shownScreen(activity)
        AppProcess.await { shadowOf(host).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_PICK }
        val gallery = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
