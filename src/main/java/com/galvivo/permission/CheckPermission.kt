/*
 * Decides whether and how to ask the user for runtime permissions, then reports back through one
 * stored listener. launchFlow stores the listener and returns at once below Android M or when
 * every manifest-declared rationale permission is granted. Otherwise it either opens the
 * UserAgreeDialog explanation screen or requests permissions directly through PlatformHelperImpl.
 * A persisted IS_CHECKED_PERMISSION flag, written by checked(), switches
 * getShouldShowRationalePermissions from listing denied permissions to listing those that the
 * recent activity says need a rationale. The lists it returns are shared mutable fields that are
 * cleared on every call.
 */
package com.galvivo.permission

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.platformhelper.PlatformHelperImpl

@TargetApi(Build.VERSION_CODES.M)
object CheckPermission {
    const val TAG = "CheckPermission"

    const val CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION"
    const val CHECK_PERMISSION_REQUEST_CODE: Int = 29512
    const val SETTING_ACTION_REQUEST_CODE: Int = 31112

    /**
     * Stays true once setEnableRequestStoragePermission has run, so the storage permission enters
     * HIVE_PERMISSIONS at most once.
     */
    private var isEnableRequestStoragePermission = false

    /**
     * A single listener is shared by launchFlow, setListener and the direct-request callback, and
     * each launchFlow call replaces it.
     */
    internal var listener: OnAuthCheckPermissionListener? = null

    /**
     * Holds the permissions the direct request asks for. It starts empty and gains an entry only
     * from setEnableRequestStoragePermission, so without that call getShouldRequestPermissions
     * returns an empty list.
     */
    private val HIVE_PERMISSIONS: ArrayList<String> = ArrayList()

    /**
     * The manifest is matched against these entries by exact string, so each entry must be a full
     * permission name.
     */
    private val HIVE_RATIONALE_PERMISSIONS = arrayListOf(
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ACCEPT_HANDOVER,
        Manifest.permission.USE_SIP,
        "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
        Manifest.permission.ANSWER_PHONE_CALLS,
        Manifest.permission.READ_PHONE_NUMBERS, "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.SEND_SMS,
        "android.permission.READ_CELL_BROADCASTS",
        Manifest.permission.BODY_SENSORS,
        Manifest.permission.USE_FINGERPRINT,
        Manifest.permission.USE_BIOMETRIC
    )

    /**
     * Both lists are reused: each getter clears and refills them, so a list returned earlier
     * changes on the next call.
     */
    private val rationalePermissions = ArrayList<String>()
    private val shouldRequestPermissionsList = ArrayList<String>()

    init {
        LoggerImpl.d(TAG, "[CheckPermission] create")
    }

    /**
     * 허용되지 않은 권한의 List 를 반환한다.
     *
     * @param permissions 비교할 권한의 List
     * @return 허용되지 않은권한의 List
     */
    private fun getDeniedPermissions(permissions: ArrayList<String>): Array<String> {
        LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions")

        val context = Configuration.context
        val deniedPermissions = ArrayList<String>()
        if (permissions.isEmpty()) {
            LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions() parameter is empty")
            return deniedPermissions.toTypedArray<String>()
        }

        for (permission in permissions) {
            // Only PERMISSION_DENIED counts, and input order is kept: with [CAMERA, RECORD_AUDIO]
            // and only CAMERA denied, the result is [CAMERA].
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission)
            }
        }

        return deniedPermissions.toTypedArray<String>()
    }

    /**
     * 1. HIVE RATIONALE PERMISSIONS 에 들어있고
     * 2. Manifest 에 존재하는 권한
     *
     *
     * 에 대해서 체크한다.
     *
     * @return 체크해야 되는 권한의 List
     */
    private val PERMISSIONS_THAT_NEED_CHECK: ArrayList<String> = ArrayList()
        get() {
            // The list is recomputed from the manifest on every read; clearing first keeps entries
            // from piling up across reads.
            field.clear()

            val context = Configuration.context
            val packageInfo = context.applicationContext.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )

            // requestedPermissions is null when the manifest declares no permissions, and orEmpty
            // turns that into nothing to check.
            for (permission in packageInfo.requestedPermissions.orEmpty()) {
                if (HIVE_RATIONALE_PERMISSIONS.contains(permission)) {
                    field.add(permission)
                }
            }

            return field
        }

    /**
     * 이미 모든 권한이 허용되었는지 반환한다.
     *
     * @return 권한이 있으면 true, 권한이 하나라도 없으면 false
     */
    private fun isPermissionAlreadyGranted(): Boolean {
        val context = Configuration.context

        // An empty check list returns true, so an app that declares none of the rationale
        // permissions skips the whole flow in launchFlow.
        for (permission in PERMISSIONS_THAT_NEED_CHECK) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }

        return true
    }

    /**
     * 퍼미션 안내 창 없이 직접 리퀘스트 요청
     */
    private fun requestPermissionWithoutPermissionDescription(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermissionWithoutPermissionDescription.")

        // The request list comes from HIVE_PERMISSIONS, not from the manifest-based list that
        // decided a request was needed.
        PlatformHelperImpl.requestUserPermissions(
            getShouldRequestPermissions().toList(),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(
                    result: ResultAPI,
                    granted: List<String>,
                    denied: List<String>
                ) {
                    /**
                     * restricted, denied 처리를 따로 하지 않고, 결과와 관계없이 리스너를 호출함.
                     */
                    getListener()?.onAuthCheckPermissionListener()
                }
            })
    }

    /**
     * 권한 체크가 완료되었다는 표시를 한다
     */
    fun checked() {
        LoggerImpl.d(TAG, "[CheckPermission] checked")
        // Persisting the flag makes later getShouldShowRationalePermissions calls query rationale
        // instead of returning the denied list.
        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
        Property.INSTANCE.writeProperties()
    }

    fun getListener(): OnAuthCheckPermissionListener? {
        return listener
    }

    fun getShouldRequestPermissions(): ArrayList<String> {
        // Refills the shared list with the denied entries of HIVE_PERMISSIONS; the same list
        // object is returned each time.
        shouldRequestPermissionsList.clear()
        shouldRequestPermissionsList.addAll(getDeniedPermissions(HIVE_PERMISSIONS))
        return shouldRequestPermissionsList
    }

    /**
     * 권한 체크가 완료된 경우 rationale 를 보여줘야 하는 권한의 List 를,
     * 완료되지 않은 경우 허용되지 않은 권한의 List 를 반환한다.
     *
     * @return rationale 를 보여줘야 하거나 허용되지 않은 권한의 List
     */
    fun getShouldShowRationalePermissions(): ArrayList<String> {
        rationalePermissions.clear()

        if (TextUtils.equals("true", Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION))) {
            // shouldShowRequestPermissionRationale is false for granted permissions, so once the
            // flag is set only denied permissions that the system still wants explained are
            // collected.
            for (permission in PERMISSIONS_THAT_NEED_CHECK) {
                try {
                    val needShowPermissionRationale =
                        HiveActivity.recentActivity.shouldShowRequestPermissionRationale(
                            permission
                        )

                    LoggerImpl.d(
                        TAG,
                        "[CheckPermission] isChecked: Show a rationale? " + needShowPermissionRationale + " (" + permission + ")"
                    )

                    if (needShowPermissionRationale) {
                        rationalePermissions.add(permission)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // Before the flag is set, every manifest-declared candidate that is still denied
            // counts as needing explanation.
            rationalePermissions.addAll(getDeniedPermissions(PERMISSIONS_THAT_NEED_CHECK))
        }

        return rationalePermissions
    }


    /**
     * 권한 허용 여부를 반환한다.
     *
     * @return 권한 전부 허용한 경우 true 를 반환한다. 권한이 없으면 False 를 반환한다.
     */
    fun isChecked(): Boolean {
        // True when the list is empty: before checked(), when no candidate is denied; after it,
        // when none needs a rationale.
        return getShouldShowRationalePermissions().isEmpty()
    }

    fun launchFlow(context: Context, listener: OnAuthCheckPermissionListener) {
        this.listener = listener

        // Below API 23 permissions are granted at install, so the listener is called at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LoggerImpl.d(TAG, "[CheckPermission] launchFlow() Build.VERSION.SDK_INT < Build.VERSION_CODES.M")
            listener.onAuthCheckPermissionListener()
            return
        }

        if (isPermissionAlreadyGranted()) {
            LoggerImpl.d(TAG, "[CheckPermission] launchFlow() isPermissionAlreadyGranted")
            listener.onAuthCheckPermissionListener()
            return
        }

        // When the list is non-empty, the dialog is shown only if no custom view data was
        // requested and the built-in permission view is on. Otherwise control falls through to the
        // direct request at the end.
        if (getShouldShowRationalePermissions().isNotEmpty()) {
            var didCustomRationale =
                PermissionImpl.hasCalledRequestPermissionViewData() ||
                        !ConfigurationImpl.getHivePermissionViewOn()
            LoggerImpl.d(
                TAG,
                "[CheckPermission] launchFlow() shouldShowRationalePermissions.isNotEmpty() didCustomRationale: $didCustomRationale"
            )

            if (!didCustomRationale) {
                requestPermission(context)
                return
            }
        } else {
            if (getShouldShowRationalePermissions().isEmpty()) {
                LoggerImpl.d(
                    TAG,
                    "[CheckPermission] launchFlow() shouldShowRationalePermissions.isEmpty()"
                )
                // 퍼미션 안내 창 없이 직접 리퀘스트 요청
                requestPermissionWithoutPermissionDescription(context)
            }
            return
        }
        // Reached only with a non-empty rationale list when a custom rationale was used or the
        // built-in view is off.
        requestPermissionWithoutPermissionDescription(context)
    }

    /**
     * 다이얼로그 창과 함께 권한 요청 flow 를 수행한다.
     */
    fun requestPermission(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermission.")
        // Posted to the main looper so the dialog activity is started from the UI thread even when
        // launchFlow is called from another thread.
        Handler(context.mainLooper).post {
            val intent = Intent(context, UserAgreeDialog::class.java)
            intent.setAction(CHECK_PERMISSION_ACTION)
            context.startActivityCatching(intent)
        }
    }

    fun setEnableRequestStoragePermission() {
        LoggerImpl.d(TAG, "[CheckPermission] setEnableRequestStoragePermission")
        if (!this.isEnableRequestStoragePermission) {
            // From API 29 (Q) the read permission is added; below that, the write permission.
            val permission = if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
                Manifest.permission.READ_EXTERNAL_STORAGE
            else
                Manifest.permission.WRITE_EXTERNAL_STORAGE

            HIVE_PERMISSIONS.add(permission)

            LoggerImpl.d(
                TAG,
                "[CheckPermission] storage and Permission List : " + HIVE_PERMISSIONS
            )
        }
        // Set after the add, so later calls only log and leave HIVE_PERMISSIONS unchanged.
        this.isEnableRequestStoragePermission = true
    }

    /**
     * Replaces the listener without starting the flow; the direct-request callback reads it
     * through getListener when results arrive.
     */
    fun setListener(listener: OnAuthCheckPermissionListener) {
        LoggerImpl.d(TAG, "[CheckPermission] setParam")
        this.listener = listener
    }

    /**
     * Invoked by this object on launchFlow's early-return paths and after a direct request
     * completes, whatever its result.
     */
    interface OnAuthCheckPermissionListener {
        fun onAuthCheckPermissionListener()
    }
}
