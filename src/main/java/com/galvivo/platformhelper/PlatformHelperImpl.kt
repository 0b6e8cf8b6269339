/*
 * Launches share choosers and runtime permission requests from the most recent activity and routes
 * their results back to callers. share builds a text or media intent from a PlatformShare and
 * stores its listener, which onActivityResult later calls with the outcome. requestUserPermissions
 * stores its listener in the same way for onRequestPermissionsResult. Both result methods depend
 * on the matching request having set its listener first, and each new request replaces the stored
 * one.
 */
package com.galvivo.platformhelper

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.prilerex.hivecore.startActivityForResultCatching
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import java.util.ArrayList
import java.util.HashSet

object PlatformHelperImpl {

    private const val REQUEST_CODE_SHARE_TEXT = 1623
    private const val REQUEST_CODE_SHARE_MEDIA = 1624
    private const val REQUEST_CODE_SHARE = 1625

    /**
     * Set only by requestUserPermissions after the empty-list check, and read by
     * onRequestPermissionsResult.
     */
    private var requestUserPermissionsListener: PlatformHelper.RequestUserPermissionsListener? = null

    /**
     * Replaced on each share call; onActivityResult and the chooser's trailing block both report
     * through it.
     */
    var mPlatformHelperListener: PlatformHelper.PlatformHelperListener? = null

    /**
     * Builds a multi-item send intent with the optional subject and text as extras and every
     * parsed media string as a stream URI; a null share or null media gives an empty URI list.
     */
    private fun shareMedia(platformShare: PlatformShare?): Intent {
        val share = Intent(Intent.ACTION_SEND_MULTIPLE)
        var subjectStr: String? = null
        var textStr: String? = null

        if (platformShare != null) {
            val subject = platformShare.subject
            val text = platformShare.text

            if (subject != null) {
                subjectStr = subject
                share.putExtra(Intent.EXTRA_SUBJECT, subjectStr)
            }
            if (text != null) {
                textStr = text
                share.putExtra(Intent.EXTRA_TEXT, textStr)
            }
        }

        val uris = ArrayList<Uri>()

        val urisstrings: Array<String>? = platformShare?.media
        if (urisstrings != null) {
            for (perString in urisstrings) {
                // A string that throws NullPointerException while parsing is printed and skipped,
                // so the remaining strings still go through.
                try {
                    val uri = perString.urifromString()
                    if (uri != null) {
                        uris.add(uri)
                    }
                } catch (nullP: NullPointerException) {
                    nullP.printStackTrace()
                }

            }
        }

        LoggerImpl.d("uris to string() : ${uris}")

        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // The image wildcard type is set whatever the URIs point to.
        share.type = "image/*"

        return share

    }

    /**
     * Single-item plain text intent; subject and text are added only when non-null.
     */
    private fun shareText(platformShare: PlatformShare?): Intent {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"

        var subjectStr: String? = null
        var textStr: String? = null


        if (platformShare != null) {
            val subject = platformShare.subject
            val text = platformShare.text
            if (subject != null) {
                subjectStr = subject
                share.putExtra(Intent.EXTRA_SUBJECT, subjectStr)
            }
            if (text != null) {
                textStr = text
                share.putExtra(Intent.EXTRA_TEXT, textStr)
            }
        }

        return share
    }

    private fun String.urifromString(): Uri {
        return Uri.parse(this)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(
            PlatformHelper.TAG,
            "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode"
        )
        // Request codes other than the three share codes are ignored.
        when (requestCode) {
            REQUEST_CODE_SHARE, REQUEST_CODE_SHARE_TEXT, REQUEST_CODE_SHARE_MEDIA -> {
                when (resultCode) {
                    // A cancelled chooser still reports true; only other result codes report
                    // false, and with no stored listener nothing happens.
                    Activity.RESULT_OK, Activity.RESULT_CANCELED -> {
                        mPlatformHelperListener?.onShare(true) ?: return
                    }
                    else -> mPlatformHelperListener?.onShare(false) ?: return
                }
            }

        }
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        LoggerImpl.d(PlatformHelper.TAG, "requestUserPermissionResult")
        // Sets collapse duplicate names, so [CAMERA, CAMERA] is reported once; each name is
        // classified by its current grant state from Android.isGrantedPermission.
        val permissionAllowed: MutableSet<String?> = HashSet()
        val permissionDenied: MutableSet<String?> = HashSet()
        for (permission in permissions) {
            if (Android.isGrantedPermission(permission)) {
                permissionAllowed.add(permission)
            } else {
                permissionDenied.add(permission)
            }
        }
        requestUserPermissionsListener?.onRequestUserPermissions(
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success),
            ArrayList(permissionAllowed),
            ArrayList(permissionDenied)
        )
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun requestUserPermissions(
        requests: List<String>,
        listListener: PlatformHelper.RequestUserPermissionsListener
    ) {
        // An empty list is rejected before the stored listener is replaced, so a pending request
        // keeps its listener.
        if (requests.isEmpty()) {
            listListener.onRequestUserPermissions(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PlatformHelperEmptyPermissions),
                ArrayList<String>(),
                ArrayList<String>()
            )
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestUserPermissionsListener = listListener
            try {
                val recentActivity = HiveActivity.recentActivity
                val requestsArray = requests.toTypedArray()

                // If this throws, it is logged and the listener hears each permission's current state.
                recentActivity.requestPermissions(requestsArray, 29512)
            } catch (ex: Exception) {
                // Because distinct removes repeats, requests [A, A, B] with only A granted give
                // allowed [A] and denied [B], reported as success.
                LoggerImpl.w(PlatformHelper.TAG, ex.toString())
                listListener.onRequestUserPermissions(
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success),
                    ArrayList(requests.distinct().filter { Android.isGrantedPermission(it) }),
                    ArrayList(requests.distinct().filterNot { Android.isGrantedPermission(it) })
                )
            }
        } else {
            // Below Android M the call reports not supported with two empty lists.
            listListener.onRequestUserPermissions(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.PlatformHelperOSVersionNotSupported
                ),
                ArrayList<String>(),
                ArrayList<String>()
            )
        }
    }

    fun share(platformShare: PlatformShare?, listener: PlatformHelper.PlatformHelperListener) {
        // Stored before the null check, so even a rejected share replaces the previous listener.
        mPlatformHelperListener = listener
        if (platformShare == null) {
            listener.onShare(false)
            return
        }
        var share: Intent? = null
        when (platformShare.shareType) {
            PlatformShare.SHARE_TEXT -> {
                share = shareText(platformShare)
            }
            PlatformShare.SHARE_MEDIA -> {
                share = shareMedia(platformShare)
            }
        }

        // Every share launch uses REQUEST_CODE_SHARE; the chooser is titled "Share", and if the
        // trailing block runs, the stored listener hears false.
        HiveActivity.recentActivity.startActivityForResultCatching(
            Intent.createChooser(share, "Share"),
            REQUEST_CODE_SHARE
        ) {
            mPlatformHelperListener?.onShare(false)
        }
    }


}
