/*
 * Boots MainActivity against the server's sandbox, with a manifest that requests internet, camera
 * and contacts, and follows setup through the SDK's permission screen. The test waits for the
 * CHECK_PERMISSION_ACTION intent and starts UserAgreeDialog with it. It then taps the main button
 * and denies both runtime requests, and setup is expected to finish only after that. Then, with a
 * rationale due for the camera, requestPermissionViewData should list the camera under permissions
 * and Common under commons. tap and texts are the view helpers the screen checks use.
 */
package com.galvivo.permission

import android.Manifest
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.daldavel.ootpbbgo24.android.google.global.normal.MainActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.Server

/**
 * A game whose manifest asks for the camera and the contacts: setup first explains the permissions on the SDK's
 * screen and then asks for them; once the user has said no, the notice data lists the camera for the game's own explanation.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun setupExplainsTheCameraThenTheNoticeDataListsItOnceRefused() {
        Server.point(server.url(), "sandbox")
        AppProcess.start()
        val app = RuntimeEnvironment.getApplication()
        // The requested permissions are changed before MainActivity is built, so that setup sees
        // them.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent queued, so the next line can take it with
        // nextStartedActivity.
        AppProcess.await { shadowOf(activity).peekNextStartedActivity()?.action == CheckPermission.CHECK_PERMISSION_ACTION }
        val screen = Robolectric.buildActivity(UserAgreeDialog::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The button is looked up by its resource name because its id is resolved at run time.
        val ok = screen.findViewById<TextView>(screen.resources.getIdentifier("hive_permission_dialog_main_button", "id", screen.packageName))
        assertTrue(texts(screen.window.decorView).any { it.contains("Camera") })
        assertTrue(texts(screen.window.decorView).any { it.contains("Contacts") })
        // Setup stays unfinished while the screen waits for an answer.
        assertFalse(AuthV4Impl.isSetup)
        tap(ok)
        val request = shadowOf(screen).lastRequestedPermission
        // INTERNET is not part of the runtime request; only the camera and the contacts are asked
        // for.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        // Robolectric does not answer permission requests itself, so the denial of both is
        // delivered to the screen by hand.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        AppProcess.await { AuthV4Impl.isSetup }

        // Only the camera is marked as needing a rationale, so it alone should appear in the
        // data's permissions.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val (result, data) = Game.answer<Pair<ResultAPI, Permission.PermissionViewData?>> { done ->
            Permission.requestPermissionViewData(object : Permission.PermissionViewDataListener {
                override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) = done(result to data)
            })
        }
        assertEquals(ResultAPI.Code.Success, result.code)
        assertEquals(listOf(Permission.PermissionCategory.Camera), data!!.permissions.map { it.permissionCategory })
        assertEquals(listOf(Permission.PermissionCategory.Common), data.commons.map { it.permissionCategory })
    }

    /**
     * A down and an up at the same point and time make one click.
     */
    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /**
     * Walks the view tree depth first: a TextView, buttons included, gives its text, a ViewGroup
     * gives its children's texts in order, and any other view gives none.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
