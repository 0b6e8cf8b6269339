/*
 * Drives ADM registration and a message missed while the app is in the background, with the device
 * reporting an Amazon manufacturer. The test boots the app against a per-test Server and plays
 * ADM's part through admDelivers. It then checks what the server stored and what the notification
 * manager shows. admDelivers must grant the permission, send the broadcast and idle the main
 * looper in that order, because only then has the receiver queued the service start that it
 * replays.
 */
package com.galvivo.push

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.push.adm.ADMMessageHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import standin.server.Server

/** Amazon Device Messaging on an Amazon device; ADM's deliveries reach the app through its manifest receiver. */
@RunWith(RobolectricTestRunner::class)
class AdmTest {
    /**
     * Built in the property initializer, so each test method gets its own server, which stopServer
     * shuts down after the method.
     */
    private val server = Server().start()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.stop()

    /**
     * What ADM does: a broadcast with its action to the app's category, sent with its permission; the app's receiver
     * then starts the handler service, as Android runs it.
     */
    private fun admDelivers(action: String, intent: Intent) {
        // Granted to the application before the broadcast goes out, since the send on the next
        // line depends on it.
        shadowOf(context).grantPermissions("com.amazon.device.messaging.permission.SEND")
        context.sendBroadcast(intent.setAction("com.amazon.device.messaging.intent.$action").addCategory(context.packageName))
        // Idling the main looper delivers the broadcast to the manifest receiver, which queues the
        // start of ADMMessageHandler. Before this, nextStartedService has nothing to hand back.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService pops the intent the receiver started the service with. The handler is
        // created and given that intent with flags 0 and start id 1.
        Robolectric.buildService(ADMMessageHandler::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun admRegistersItsIdAndAPushMissedInTheBackgroundIsClearedOnResume() {
        // Set before the app starts, so the app comes up as on an Amazon device.
        ShadowBuild.setManufacturer("Amazon")
        Server.point(server.url(), "sandbox")
        AppProcess.start()
        val game = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The registration is delivered only after AuthV4 setup, because the check further down
        // needs exactly one DID issued by the server.
        AppProcess.await { AuthV4Impl.isSetup }

        admDelivers("REGISTRATION", Intent().putExtra("registration_id", "amzn1.adm-registration.v3.test"))
        // The id reaches the server asynchronously, so the test polls until a registration exists
        // for it.
        AppProcess.await { server.push().registration("amzn1.adm-registration.v3.test") != null }
        val sent = JSONObject(server.push().registration("amzn1.adm-registration.v3.test")!!)
        // Two fields in one assertion: market must be "amazon" and the identifier's did must be
        // the single DID the server handed out.
        assertEquals("amazon" to server.dids().single(), sent.getString("market") to sent.getJSONObject("identifier").getString("did"))

        // Pausing the activity puts the game in the background, so the next message counts as
        // missed.
        game.pause()
        admDelivers("RECEIVE", Intent().putExtra("noticeID", "3").putExtra("title", "Raid").putExtra("msg", "The raid starts"))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The noticeID extra "3" becomes notification id 3.
        AppProcess.await { notifications.getNotification(3) != null }
        assertEquals(1, ADMMessageHandler.getNumberOfMissedMessages())
        game.resume()
        // Resuming must clear both the posted notification and the missed count, giving (0, 0).
        assertEquals(0 to 0, notifications.size() to ADMMessageHandler.getNumberOfMissedMessages())
    }
}
