/*
 * Builds localized data for a permission explanation screen: a title, one entry per Android
 * permission group, and a list of common entries. getPermissionViewData builds entries from a
 * fixed list of groups, using resources localized to a chosen language. requestPermissionViewData
 * reports through a listener only the groups the layout lists, and only when CheckPermission says
 * the check has not been done and some permissions need a rationale. Both read strings through
 * CheckPermissionLayoutV2, where index 0 picks a title and 1 picks contents. Two flags are shared:
 * one blocks overlapping requests, and the other latches once a request or a stored shown marker
 * has been seen.
 */
package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Permission.PermissionViewData
import com.galvivo.Permission.PermissionViewUnitData
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import java.util.Locale

object PermissionImpl {

    private val TAG = "Permission"

    /**
     * Latched to true by requestPermissionViewData or when the stored shown marker is non-empty;
     * nothing here sets it back to false.
     */
    private var hasCalledRequestPermissionViewData: Boolean = false

    /**
     * True from the start of a requestPermissionViewData call until just before its synchronous
     * callback; a second call during that window gets an in-progress error instead of data.
     */
    private var isInProgressRequestPermissionViewData: Boolean = false

    /**
     * Below Android M, or when no group yields both strings, returns a PermissionViewData with an
     * empty title and two empty lists.
     */
    fun getPermissionViewData(language: Configuration.HIVELanguage): PermissionViewData {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val recentActivity: Activity = HiveActivity.recentActivity
            // Copying the current configuration and changing only its locale keeps every other
            // setting while the strings below come from the requested language.
            var resources: Resources = recentActivity.getResources()
            val configuration: android.content.res.Configuration =
                android.content.res.Configuration(resources.getConfiguration())
            // Only the two Chinese script codes get explicit locales; any other value becomes a
            // language-only Locale, e.g. "ko" gives Locale("ko").
            when {
                language.value == "zh-hans" -> {
                    configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                }
                language.value == "zh-hant" -> {
                    configuration.setLocale(Locale.TRADITIONAL_CHINESE)
                }
                else -> {
                    configuration.setLocale(Locale(language.value))
                }
            }
            // Resources from this context are passed to every string lookup below, so they resolve
            // in the chosen language instead of the activity's own.
            resources = recentActivity.createConfigurationContext(configuration).resources

            // These nine groups are listed no matter what else holds; groups whose strings come
            // back empty are dropped below.
            val preGrantedPermissionList = mutableListOf<String>().apply {
                add(Manifest.permission_group.PHONE)
                add(Manifest.permission_group.STORAGE)
                add(Manifest.permission_group.CONTACTS)
                add(Manifest.permission_group.MICROPHONE)
                add(Manifest.permission_group.LOCATION)
                add(Manifest.permission_group.CAMERA)
                add(Manifest.permission_group.SMS)
                add(Manifest.permission_group.CALENDAR)
                add(Manifest.permission_group.SENSORS)
            }

            val commonPermissionList = mutableListOf<String>()

            // "Common" is the only key looked up for the common section in this method.
            commonPermissionList.add("Common")

            val layout = CheckPermissionLayoutV2(recentActivity)

            val titleStr = layout.getTitleStr(resources)

            val preGrantedUnitDataList = arrayListOf<PermissionViewUnitData>()
            preGrantedPermissionList.forEach { perGroup ->
                val titleStr = layout.getContentsStr(resources, perGroup, 0)
                val contentsStr = layout.getContentsStr(resources, perGroup, 1)
                val permissionViewCategory = layout.getPermissionViewCategory(perGroup)

                // A group needs both a title and contents; a group with a title but empty contents
                // is left out entirely.
                val isEmptyStr = (titleStr.isEmpty() || contentsStr.isEmpty())
                if (isEmptyStr) {
                    return@forEach
                }
                preGrantedUnitDataList.add(
                    PermissionViewUnitData(
                        title = titleStr,
                        contents = contentsStr,
                        nativePermissionName = perGroup,
                        permissionCategory = permissionViewCategory
                    )
                )
            }

            val commonUnitDataList = arrayListOf<PermissionViewUnitData>()
            // Common entries are built only when at least one group survived; otherwise control
            // drops to the empty result at the end.
            if (preGrantedUnitDataList.size > 0) {
                commonPermissionList.forEach { aCommonPermission ->
                    val commonTitle = layout.getCommonContentsStr(
                        resources, aCommonPermission, 0
                    )
                    val commonContents = layout.getCommonContentsStr(
                        resources, aCommonPermission, 1
                    )
                    val permissionViewCategory =
                        layout.getPermissionViewCategory(aCommonPermission)

                    // Only empty contents skip a common entry; an empty title is kept.
                    if (commonContents.isEmpty()) {
                        return@forEach
                    }
                    commonUnitDataList.add(
                        PermissionViewUnitData(
                            title = commonTitle,
                            contents = commonContents,
                            nativePermissionName = aCommonPermission,
                            permissionCategory = permissionViewCategory
                        )
                    )
                }

                return PermissionViewData(titleStr, preGrantedUnitDataList, commonUnitDataList)
            }
        }

        return PermissionViewData("", arrayListOf(), arrayListOf())
    }

    /**
     * Once the stored shown marker holds any non-empty value the flag is latched on, so later
     * calls return true even if no request was made in this process.
     */
    fun hasCalledRequestPermissionViewData(): Boolean {
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN))) {
            hasCalledRequestPermissionViewData = true
        }
        return hasCalledRequestPermissionViewData
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener?) {
        // Captured before anything is posted, so the callback log names the caller of this method.
        val methodName = LoggerImpl.getCallMethodName(2)
        if (isInProgressRequestPermissionViewData) {
            // The rejection is posted to the main looper, so the listener hears it after this call
            // returns; the in-progress flag is left untouched.
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.e(Permission.TAG, "requestPermissionViewData is already in progress!")
                with(
                    ResultAPI(
                        ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.AuthV4InProgress,
                        "requestPermissionViewData is already in progress!"
                    )
                ) {
                    LoggerImpl.apiCallbackLog(Permission.TAG, methodName, this.toString())
                    listener?.onPermissionViewData(this, null)
                }
            }
            return
        }
        // The called flag is set before any check, so even a request that ends in the skip result
        // counts as called.
        isInProgressRequestPermissionViewData = true
        hasCalledRequestPermissionViewData = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Data is offered only while CheckPermission reports the check as not done and at
            // least one permission needs a rationale; every other branch logs and falls through to
            // the skip result below.
            if (CheckPermission.isChecked().not()) {
                LoggerImpl.i(TAG, "requestPermissionViewData : ")
                if (CheckPermission.getShouldShowRationalePermissions().size > 0) {
                    val recentActivity: Activity = HiveActivity.recentActivity
                    val layout = CheckPermissionLayoutV2(recentActivity)
                    val list = layout.getPermissionList()

                    if (list.isEmpty().not()) {
                        // Unlike getPermissionViewData, entries here are not filtered on empty
                        // strings, and the lookups take no Resources argument.
                        var shouldRequestUnitDataList = arrayListOf<PermissionViewUnitData>()

                        list.forEach { perGroup ->
                            val titleStr = layout.getContentsStr(perGroup, 0)
                            val contentsStr = layout.getContentsStr(perGroup, 1)
                            val permissionViewCategory =
                                layout.getPermissionViewCategory(perGroup)

                            val permissionViewUnitData =
                                PermissionViewUnitData(
                                    title = titleStr,
                                    contents = contentsStr,
                                    nativePermissionName = perGroup,
                                    permissionCategory = permissionViewCategory
                                )
                            shouldRequestUnitDataList.add(permissionViewUnitData)
                        }
                        // Common entries come from the layout's own list here rather than the
                        // single "Common" key.
                        val commonPermissionList = layout.getCommonList()
                        var commonUnitDataList = arrayListOf<PermissionViewUnitData>()

                        commonPermissionList.forEach { aCommonPermission ->
                            val commonTitle = layout.getCommonContentsStr(
                                aCommonPermission,
                                0
                            )
                            val commonContents = layout.getCommonContentsStr(
                                aCommonPermission,
                                1
                            )
                            val permissionViewCategory =
                                layout.getPermissionViewCategory(aCommonPermission)
                            commonUnitDataList.add(
                                PermissionViewUnitData(
                                    title = commonTitle,
                                    contents = commonContents,
                                    nativePermissionName = aCommonPermission,
                                    permissionCategory = permissionViewCategory
                                )
                            )
                        }

                        val titleStr = layout.getTitleStr()
                        val permissionViewData =
                            PermissionViewData(titleStr, shouldRequestUnitDataList, commonUnitDataList)
                        // The flag is cleared before the callback, so the listener can start a new
                        // request from inside it.
                        isInProgressRequestPermissionViewData = false
                        listener?.onPermissionViewData(
                            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success),
                            permissionViewData
                        )
                        return
                    } else {
                        LoggerImpl.i(TAG, "requestPermissionViewData : ")
                    }
                } else {
                    LoggerImpl.i(TAG, "requestPermissionViewData : ")
                }
            } else {
                LoggerImpl.i(TAG, "requestPermissionViewData : ")
            }
        } else {
            LoggerImpl.i(TAG, "requestPermissionViewData : ")
        }
        // Every path that did not return above ends here: the flag is cleared and the listener
        // gets success with the skip code and null data.
        isInProgressRequestPermissionViewData = false
        listener?.onPermissionViewData(
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView),
            null
        )
    }


}
