/*
 * Boots the game against a fresh server and calls PlatformHelper directly. Inside the Game.answer
 * block, after the call is made, the test plays the user's part with Robolectric shadows. The
 * permission test grants one of two permissions and delivers the result to the activity by hand.
 * The share test checks the SEND intent wrapped in the chooser and returns RESULT_OK, which should
 * come back as a successful share.
 */
package com.galvivo.platformhelper

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.Server

/** A game asks for runtime permissions and opens the OS share sheet; the answers come back through the launcher. */
@RunWith(RobolectricTestRunner::class)
class PlatformHelperTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun requestUserPermissionsTellsWhatTheUserGranted() {
        val activity = Game.boot(server.url())
        // The Triple holds the result code, the granted list and the denied list, in that order.
        val answer = Game.answer<Triple<ResultAPI.Code, List<String>, List<String>>> { done ->
            PlatformHelper.requestUserPermissions(listOf(CAMERA, RECORD_AUDIO), object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) =
                    done(Triple(result.code, granted, denied))
            })
            // The user allows the camera only.
            val request = shadowOf(activity).lastRequestedPermission
            // Granting CAMERA on the application keeps the permission state in step with the
            // result array passed on the next line.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
            // The results follow the order of requestedPermissions: CAMERA granted, RECORD_AUDIO
            // denied.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        }
        assertEquals(Triple(ResultAPI.Code.Success, listOf(CAMERA), listOf(RECORD_AUDIO)), answer)
    }

    @Test
    fun shareOpensTheShareSheetWithTheText() {
        val activity = Game.boot(server.url())
        val shared = Game.answer<Boolean?> { done ->
            PlatformHelper.share(PlatformShare().apply { shareType = PlatformShare.SHARE_TEXT; setText("Come and play") }, object : PlatformHelper.PlatformHelperListener {
                override fun onShare(isSuccess: Boolean?) = done(isSuccess)
            })
            // share starts the chooser for a result, and its EXTRA_INTENT holds the SEND intent
            // that carries the text.
            val chooser = shadowOf(activity).nextStartedActivityForResult
            val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(listOf(Intent.ACTION_SEND, "Come and play"), listOf(send.action, send.getStringExtra(Intent.EXTRA_TEXT)))
            // Returning RESULT_OK for the chooser's intent should make onShare report true.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        }
        assertEquals(true, shared)
    }
}
