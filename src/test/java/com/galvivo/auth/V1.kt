package com.galvivo.auth

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.shadows.ShadowDialog

/** What the Auth v1 tests do as a v1 game, and as the user's browser for the server's pages. */
internal object V1 {
    fun initialize() = Game.answer<Pair<ResultAPI, Auth.AuthInitResult?>> { done ->
        Auth.initialize(object : Auth.AuthInitializeListener {
            override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) = done(result to authInitResult)
        })
    }

    fun login(type: Auth.LoginType, call: (Auth.AuthLoginListener) -> Unit = { Auth.login(type, it) }) =
        Game.answer<Triple<ResultAPI, Auth.Account, Auth.Account>> { done ->
            call(object : Auth.AuthLoginListener {
                override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType, currentAccount: Auth.Account, usedAccount: Auth.Account) =
                    done(Triple(result, currentAccount, usedAccount))
            })
        }

    fun logout() = Game.answer<ResultAPI> { done ->
        Auth.logout(object : Auth.AuthLogoutListener {
            override fun onAuthLogout(result: ResultAPI) = done(result)
        })
    }

    /** Opens url (posting body if given) as the web view would, and returns the links of the page, made absolute. */
    fun links(url: String, body: String? = null): List<String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val page = connection.inputStream.use { String(it.readBytes()) }
        val root = Regex("^\\w+://[^/]+").find(url)!!.value
        return Regex("href=\"([^\"]+)\"").findAll(page).map { it.groupValues[1] }.map { if (it.startsWith("/")) root + it else it }.toList()
    }

    private var lastDialog: Dialog? = null

    /** The web view of the next dialog shown, once it shows. */
    fun webView(): WebView {
        AppProcess.await { ShadowDialog.getLatestDialog().let { it != null && it !== lastDialog && it.isShowing } }
        lastDialog = ShadowDialog.getLatestDialog()
        return find(lastDialog!!.window!!.decorView)!!
    }

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
