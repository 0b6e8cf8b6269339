/*
 * Exercises the push API against one Server that all methods share. The companion starts that
 * server with a sender id for this app. Before each method, boot restarts the game against it and
 * turns on foreground display of both push kinds. Listener answers come back as return values
 * through Game.answer, and the results are checked on the server, the AlarmManager shadow and the
 * NotificationManager shadow.
 */
package com.galvivo.push

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.SystemClock
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.BuildConfig.APPLICATION_ID
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import com.galvivo.push.fcm.FCMService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.Server

/**
 * The push jobs. The methods share one server, as the SDK's objects outlive a method: each boots the app again.
 * Method a runs first, on the app's first start.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PushTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each read takes a fresh shadow of the
     * NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun boot() {
        Game.boot(server.url())
        // Every method starts with remote and local pushes shown while running. The remote-push
        // method turns remote off, and the next boot turns it back on.
        showWhileRunning(remote = true, local = true)
    }

    /**
     * Returns the PushSetting the SDK reports back through its listener; the value may be null.
     */
    private fun showWhileRunning(remote: Boolean, local: Boolean) = Game.answer<Push.PushSetting?> { done ->
        Push.setForegroundPush(Push.PushSetting(remote, local), object : Push.PushSettingListener {
            override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting?) = done(pushSetting)
        })
    }

    /** The registration the server holds for the SDK's FCM token, once it has one. */
    private fun registration(): JSONObject {
        // The token arrives asynchronously, so this polls until the SDK has an id and the server
        // holds a registration under it. After that, both !! reads are non-null.
        AppProcess.await { PushImpl.getRegistrationId()?.let { server.push().registration(it) } != null }
        return JSONObject(server.push().registration(PushImpl.getRegistrationId()!!)!!)
    }

    @Test
    fun a_theFirstStartRegistersTheFcmTokenWithTheAppsSenderIds() {
        val sent = registration()
        assertEquals("google", sent.getString("market"))
        // Compared as JSON text: exactly the one sender id the companion tied to APPLICATION_ID.
        assertEquals("[\"861234567890\"]", sent.getJSONArray("senderIds").toString())
        // single() also asserts that the server has issued exactly one DID.
        assertEquals(server.dids().single(), sent.getJSONObject("identifier").getString("did"))
    }

    @Test
    fun remotePushAgreementIsStoredAndSentWithTheToken() {
        val set = Game.answer<ResultAPI> { done ->
            Push.setRemotePush(Push.RemotePush(isAgreeNotice = true, isAgreeNight = false), object : Push.RemotePushListener {
                override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) = done(result)
            })
        }
        assertTrue(set.toString(), set.isSuccess)
        // The agreement is resent with the token asynchronously. Booleans travel as 1 and 0, so
        // notice true and night false become {"notice":1,"night":0}.
        AppProcess.await { registration().getJSONObject("agreement").toString() == """{"notice":1,"night":0}""" }
        val got = Game.answer<Push.RemotePush?> { done ->
            Push.getRemotePush(object : Push.RemotePushListener {
                override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) = done(remotePush)
            })
        }
        assertEquals(true to false, got!!.isAgreeNotice to got.isAgreeNight)

        // Turning remote off while keeping local on returns the setting the SDK now holds.
        val running = showWhileRunning(remote = false, local = true)
        assertEquals(false to true, running!!.isRemotePushEnabledWhileRunning() to running.isLocalPushEnabledWhileRunning())
    }

    @Test
    fun localPushesArePostedWhenTheirAlarmGoesOff() {
        // after = 60 is read as seconds: the assertion below expects the alarm to be due 60_000 ms
        // from now.
        val push = Push.LocalPush().apply { noticeID = 7; title = "Energy"; msg = "Your energy is full"; after = 60 }
        val result = Game.answer<ResultAPI> { done ->
            Push.registerLocalPush(push, object : Push.LocalPushListener {
                override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush?) = done(result)
            })
        }
        assertTrue(result.toString(), result.isSuccess)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Registering schedules the alarm asynchronously, so the test polls for it.
        AppProcess.await { alarms.scheduledAlarms.isNotEmpty() }
        // single() also checks that exactly one alarm was scheduled.
        val alarm = alarms.scheduledAlarms.single()
        // Robolectric's clock stands still while the test waits.
        assertEquals(60_000L, alarm.triggerAtTime - SystemClock.elapsedRealtime())
        // Nothing may be posted before the alarm fires.
        assertEquals(null, notifications.getNotification(7))

        // Firing runs the alarm's pending intent, and notification 7 is posted asynchronously.
        alarms.fireAlarm(alarm)
        AppProcess.await { notifications.getNotification(7) != null }
        assertEquals("Your energy is full", shadowOf(notifications.getNotification(7)).contentText)
    }

    @Test
    fun tappingARemotePushReportsItsOpenAndStartsTheGame() {
        // opens() accumulates across methods on the shared server, so the test counts the existing
        // entries and waits for one more.
        val opened = server.push().opens().size
        // The open payload rides in the message data as a JSON string and must reach the server
        // unchanged.
        val open = JSONObject().put("push_id", "p-5").put("did", server.dids().single())
        // onMessageReceived is called directly with a data map; noticeID "5" becomes notification
        // id 5.
        Robolectric.buildService(FCMService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("noticeID" to "5", "title" to "Sale", "msg" to "50% off", "open" to open.toString())))
        // Read without awaiting, so the post must already have happened inside onMessageReceived.
        val posted = notifications.getNotification(5)
        assertEquals("Sale", shadowOf(posted).contentTitle)

        // The notification's content intent is unwrapped to its saved Intent and used to start
        // NotificationMessage, as a tap would.
        val tap = Robolectric.buildActivity(NotificationMessage::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        AppProcess.await { server.push().opens().size > opened }
        assertEquals(open.toString(), JSONObject(server.push().opens().last()).toString())
        // Opening the push clears every posted notification.
        assertEquals(0, notifications.size())
        // The tap then starts the game's MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(tap).nextStartedActivity.component!!.className)
    }

    companion object {
        /**
         * Created once for the class. setSenderIds ties APPLICATION_ID to the sender id that
         * method a expects.
         */
        private val server = Server().start().apply { push().setSenderIds(APPLICATION_ID, "861234567890") }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
