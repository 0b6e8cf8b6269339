/*
 * Robolectric tests that follow a fullscreen web page from the game activity into HiveUiActivity.
 * Each test instance starts a backend Server and a JDK HttpServer on a free loopback port that
 * serves one fixed HTML page. open() starts the app, sets the domain whitelist, shows HiveUi and
 * builds HiveUiActivity from the intent the game activity started. The tests then check the web
 * view's last loaded URL and JavaScript setting, tap the close button, or report a failed image to
 * the web view client. @After stops both servers.
 */
package com.galvivo.ui.common

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.galvivo.HiveActivity
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.R
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.prilerex.hivecore.Configuration
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Server
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HiveUiTest {
    private val server = Server().start()
    /**
     * Port 0 lets the system pick a free port. A response length of 0 makes HttpServer send the
     * body chunked, so the page can be written without declaring its size.
     */
    private val pages = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/page") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<html>page</html>".toByteArray()) } }
        start()
    }
    private val pageUrl = "http://127.0.0.1:${pages.address.port}/page"

    @After
    fun stop() {
        // A delay of 0 closes at once, without waiting for open exchanges.
        pages.stop(0)
        server.stop()
    }

    /** Opens the page as SocialV4ProviderHive opens a fullscreen community view; returns the activity shown. */
    private fun open(whitelist: String?, listener: OnClosedListener): HiveUiActivity {
        // The app is pointed at the local server before the process and MainActivity start, and
        // recentActivity is read only after that setup.
        Server.point(server.url(), "sandbox")
        AppProcess.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The whitelist is a JSON array of protocol and domain entries. With null, the third test
        // expects JavaScript to be off.
        Configuration.whiteListDomains = whitelist
        val game = HiveActivity.recentActivity
        HiveUi(game, HiveFullscreenViewData(pageUrl, "", HiveWebViewClient(), null)).addOnClosedListener(listener).show()
        // Robolectric records the started activity instead of launching it, so the test builds
        // HiveUiActivity from that intent and runs create, start and resume itself.
        val intent = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
    }

    @Test
    fun opensTheServedPageFullscreenAndClosingReachesTheListener() {
        var closed = 0
        val activity = open("""[{"protocol":"http","domain":"127.0.0.1"}]""", object : OnClosedListener { override fun onClosed() { closed++ } })
        val webView = activity.findViewById<HiveWebView>(R.id.hive_authv4_webview)
        // The page URL gets the current theme appended as the hive_theme query parameter.
        assertEquals("$pageUrl?hive_theme=${com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue}", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        val close = activity.findViewById<View>(R.id.hive_authv4_close_button)
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same time and point make one tap.
        close.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        close.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Advancing the clock 200 ms lets posted or delayed close handling run; the listener must
        // then have run exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1, closed)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedImageKeepsThePage() {
        val activity = open("""[{"protocol":"http","domain":"127.0.0.1"}]""", object : OnClosedListener { override fun onClosed() {} })
        val webView = activity.findViewById<HiveWebView>(R.id.hive_authv4_webview)
        // The URL is captured before the error so the test can tell whether the client navigated
        // away.
        val loaded = shadowOf(webView).lastLoadedUrl
        // The page's image fails to load, as the web view reports it for a subresource.
        val image = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$pageUrl/missing.png")
            // False marks the request as a subresource, not the page itself.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The error goes to the client the web view installed, with a null WebResourceError.
        shadowOf(webView).webViewClient.onReceivedError(webView, image, null)
        // An unchanged URL means no error page was loaded and no reload happened.
        assertEquals(loaded, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aPageOutsideTheWhitelistLoadsWithoutJavaScript() {
        val activity = open(null, object : OnClosedListener { override fun onClosed() {} })
        val webView = activity.findViewById<HiveWebView>(R.id.hive_authv4_webview)
        // The check uses startsWith because the theme query is appended.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(pageUrl))
        assertFalse(webView.settings.javaScriptEnabled)
    }
}
