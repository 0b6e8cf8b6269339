/*
 * Builds a full-screen popup that explains, group by group, the runtime permissions returned by
 * CheckPermission.getShouldShowRationalePermissions. At construction those permission names are
 * reduced to a deduplicated list of platform permission-group names. Below Android Q this uses
 * PackageManager group lookup; from Q on it uses a fixed permission-to-group table. A single
 * "Common" entry is also recorded when that list is non-empty. Only when a finish listener is
 * given does the view inflate its popup layout, install itself as the activity's content and fill
 * one text row per group through resetUI; the OK button and back key both end in finish, which
 * calls that listener.
 */
package com.galvivo.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.galvivo.Permission
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

@SuppressLint("ViewConstructor")
class CheckPermissionLayoutV2 @JvmOverloads constructor(private val activity: Activity, private val finishedListener: OnFinishedListener? = null) : RelativeLayout(activity) {

    /**
     * Application context of the activity, used by the Resources overloads to resolve string ids
     * by name in the app's own package.
     */
    private val mContext: Context

    /**
     * Deduplicated permission-group names, filled once in init. Its order follows HashSet
     * iteration, not the order the permissions arrived in, so rows in resetUI may appear in any
     * order.
     */
    private var permissionList: ArrayList<String>
    /**
     * Holds the single "Common" marker when at least one group was found, and is empty otherwise.
     * Callers read it through getCommonList and pass its entries to getCommonContentsStr.
     */
    private var commonList: ArrayList<String>

    /**
     * Row layouts inflated by the last resetUI, kept so the next reset can empty and drop them
     * before adding fresh rows.
     */
    private var textViewArr: ArrayList<LinearLayout>
    private lateinit var permissionLayoutContentView: LinearLayout
    private lateinit var permissionLayoutButtonOK: TextView

    /**
     * Set to the result of inflating into this view, which is this view itself, so removeAllViews
     * on it clears the popup contents.
     */
    private var rootView: RelativeLayout? = null

    /**
     * Callback fired by finish, from the OK button or onBackKeyDown; the owner decides what
     * closing means.
     */
    interface OnFinishedListener {
        fun onFinished()
    }

    init {
        this.mContext = activity.applicationContext
        this.permissionList = ArrayList()
        this.commonList = ArrayList()
        this.textViewArr = ArrayList()

        if (finishedListener != null) {
            // Inflating with this as the root attaches the popup's children to this layout and
            // returns this same layout, so the cast succeeds and setContentView puts this view on
            // screen. It must run before resetUI, which finds its views by id under this layout.
            val layoutRelative = View.inflate(activity, context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName), this as ViewGroup) as RelativeLayout
            rootView = layoutRelative
            activity.setContentView(layoutRelative)
        }

        // The lists must be filled before resetUI, which renders permissionList; the branch picks
        // the group mapping for the running platform.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }

        if (finishedListener != null) {
            textViewArr = ArrayList()
            resetUI()
        }
    }

    /**
     * Pre-Q path: asks PackageManager for each permission's declared group and keeps only the nine
     * supported groups. A failure on one permission is logged and skipped without stopping the
     * loop, while the outer catch covers fetching the permission list itself.
     */
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()

        try {
            // permission shouldShowRequestPermissionRationale
            val permissions = CheckPermission.getShouldShowRationalePermissions()
            for (p in permissions) {
                try {
                    // A null info, group or group info skips the permission via continue; an
                    // unknown permission name throws and lands in the inner catch.
                    val info = activity.packageManager.getPermissionInfo(p, 0) ?: continue

                    val group = info.group ?: continue
                    val temp = activity.packageManager.getPermissionGroupInfo(group, 0) ?: continue
                    val groupName = temp.name
                    // Groups outside the nine listed are dropped, so permissions from other groups
                    // never get a row.
                    when (groupName) {
                        Manifest.permission_group.PHONE, Manifest.permission_group.STORAGE,
                        Manifest.permission_group.CONTACTS, Manifest.permission_group.MICROPHONE,
                        Manifest.permission_group.LOCATION, Manifest.permission_group.CAMERA,
                        Manifest.permission_group.CALENDAR, Manifest.permission_group.SMS,
                        Manifest.permission_group.SENSORS -> {
                            permissionList.add(groupName)
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] $p Exception : $e")
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[CheckPermissionLayoutV2] $e")
        }

        // 중복 제거
        val listSet = HashSet(permissionList)
        // Rebuilding from the HashSet drops duplicates: for example [LOCATION, LOCATION, CAMERA]
        // becomes two entries, in no defined order.
        permissionList.clear()
        permissionList.addAll(listSet)

        // Adds the marker without clearing first; init calls this method once, so commonList ends
        // with at most one entry.
        if (permissionList.size > 0) {
            commonList.add("Common")
        }
    }

    /**
     * Q-and-later path: each permission is mapped through getOldPermissionGroup and blank results
     * are dropped. Unlike the pre-Q path, there is one catch around the whole loop, so a single
     * failure ends the scan and keeps only the groups gathered so far.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkPermissionGroupAndroidQ(context: Context) {
        // Replaces the list rather than clearing it, so any earlier contents are discarded.
        permissionList = ArrayList()

        try {
            // permission shouldShowRequestPermissionRationale
            val permissions = CheckPermission.getShouldShowRationalePermissions()
            for (p in permissions) {
                val permissionType = getOldPermissionGroup(p)
                if (permissionType.isNotBlank()) {
                    permissionList.add(permissionType)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(e.toString())
        }

        // 중복 제거
        val listSet = HashSet(permissionList)
        permissionList.clear()
        permissionList.addAll(listSet)

        // android q
        if (permissionList.size > 0) {
            // commonList is replaced, so it holds exactly one "Common" entry whenever any group
            // was found.
            commonList = ArrayList()
            commonList.add("Common")
        }
    }

    /**
     * Maps a permission name to the platform group constant used for display; unlisted names
     * return an empty string, which the caller treats as no group. Example: RECORD_AUDIO returns
     * the microphone group, and the literal READ_CELL_BROADCASTS name returns the SMS group.
     */
    private fun getOldPermissionGroup(p: String): String {
        var permission = ""
        when (p) {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            "android.permission.READ_CELL_BROADCASTS" -> {
                permission = Manifest.permission_group.SMS
            }
            Manifest.permission.ACCEPT_HANDOVER,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.USE_SIP,
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
            Manifest.permission.READ_PHONE_STATE -> {
                permission = Manifest.permission_group.PHONE
            }
            Manifest.permission.CAMERA -> {
                permission = Manifest.permission_group.CAMERA
            }
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS -> {
                permission = Manifest.permission_group.CONTACTS
            }
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR -> {
                permission = Manifest.permission_group.CALENDAR
            }
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.USE_FINGERPRINT,
            Manifest.permission.USE_BIOMETRIC -> {
                permission = Manifest.permission_group.SENSORS
            }
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION -> {
                permission = Manifest.permission_group.LOCATION
            }
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE -> {
                permission = Manifest.permission_group.STORAGE
            }
            Manifest.permission.RECORD_AUDIO -> {
                permission = Manifest.permission_group.MICROPHONE
            }
        }
        return permission
    }

    /**
     * Returns the live list, not a copy; changes made by a caller affect what resetUI renders
     * after the next configuration change.
     */
    fun getPermissionList(): ArrayList<String> {
        return permissionList
    }

    fun getCommonList(): ArrayList<String> {
        return commonList
    }

    /**
     * Reads the popup title through the Resource helper, giving an empty string when the helper
     * returns null.
     */
    fun getTitleStr(): String {
        return Resource.getString("hive_permission_ui_title") ?: ""
    }

    /**
     * Resolves the string id by name in the app's package, then reads it from the supplied
     * Resources, so a caller can pass Resources built for a different configuration.
     */
    fun getTitleStr(res: Resources): String {
        val titleString = res.getString(mContext.resources.getIdentifier("hive_permission_ui_title", "string", mContext.packageName))

        return titleString
    }

    /**
     * Returns the title (index 0) or description (index 1) for a permission group from the
     * Resource helper. Unknown groups give empty strings for both, and any other index throws
     * IndexOutOfBoundsException. Example: the camera group with index 1 returns the camera
     * description string.
     */
    fun getContentsStr(groupName: String, index: Int): String {
        var titleStr = ""
        val contents = ArrayList<String>()
        var contentStr = ""
        when (groupName) {
            Manifest.permission_group.PHONE -> {
                titleStr = Resource.getString("hive_permission_phone_title") ?: ""
                contentStr = Resource.getString("hive_permission_phone_desc") ?: ""
            }
            Manifest.permission_group.CONTACTS -> {
                titleStr = Resource.getString("hive_permission_contacts_title") ?: ""
                contentStr = Resource.getString("hive_permission_contacts_desc") ?: ""
            }
            Manifest.permission_group.SMS -> {
                titleStr = Resource.getString("hive_permission_sms_title") ?: ""
                contentStr = Resource.getString("hive_permission_sms_desc") ?: ""
            }
            Manifest.permission_group.STORAGE -> {
                titleStr = Resource.getString("hive_permission_storage_title") ?: ""
                contentStr = Resource.getString("hive_permission_storage_desc") ?: ""
            }
            Manifest.permission_group.MICROPHONE -> {
                titleStr = Resource.getString("hive_permission_microphone_title") ?: ""
                contentStr = Resource.getString("hive_permission_microphone_desc") ?: ""
            }
            Manifest.permission_group.CAMERA -> {
                titleStr = Resource.getString("hive_permission_camera_title") ?: ""
                contentStr = Resource.getString("hive_permission_camera_desc") ?: ""
            }
            Manifest.permission_group.LOCATION -> {
                titleStr = Resource.getString("hive_permission_location_title") ?: ""
                contentStr = Resource.getString("hive_permission_location_desc") ?: ""
            }
            Manifest.permission_group.CALENDAR -> {
                titleStr = Resource.getString("hive_permission_calendar_title") ?: ""
                contentStr = Resource.getString("hive_permission_calendar_desc") ?: ""
            }
            Manifest.permission_group.SENSORS -> {
                titleStr = Resource.getString("hive_permission_sensors_title") ?: ""
                contentStr = Resource.getString("hive_permission_sensors_desc") ?: ""
            }
        }

        // The order of these adds defines the index contract: 0 is the title, 1 the description.
        contents.add(titleStr)
        contents.add(contentStr)

        return contents[index]
    }

    /**
     * Same mapping as the overload above, but reads from the given Resources after resolving ids
     * by name against the app package. Unknown groups still give empty strings for both indexes.
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int): String {
        var titleStr = ""
        val contents = ArrayList<String>()
        var contentStr = ""
        when (groupName) {
            Manifest.permission_group.PHONE -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CONTACTS -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_contacts_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_contacts_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SMS -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.STORAGE -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.MICROPHONE -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CAMERA -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.LOCATION -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CALENDAR -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SENSORS -> {
                titleStr = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                contentStr = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
        }

        contents.add(titleStr)
        contents.add(contentStr)

        return contents[index]
    }

    /**
     * Text for the "Common" entry from commonList, with the same index contract of 0 for title and
     * 1 for description; any other name yields empty strings.
     */
    fun getCommonContentsStr(commonName: String, index: Int): String {
        var titleStr = ""
        val contents = ArrayList<String>()
        var contentStr = ""
        when (commonName) {
            "Common" -> {
                titleStr = Resource.getString("hive_permission_common_title") ?: ""
                contentStr = Resource.getString("hive_permission_common_desc") ?: ""
            }
        }

        contents.add(titleStr)
        contents.add(contentStr)

        return contents[index]
    }

    /**
     * Resources variant of getCommonContentsStr; here the ids are resolved through this view's
     * context and its package.
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
        var titleStr = ""
        val contents = ArrayList<String>()
        var contentStr = ""
        when (commonName) {
            "Common" -> {
                titleStr = res.getString(context.resources.getIdentifier("hive_permission_common_title", "string", context.packageName))
                contentStr = res.getString(context.resources.getIdentifier("hive_permission_common_desc", "string", context.packageName))
            }
        }

        contents.add(titleStr)
        contents.add(contentStr)

        return contents[index]
    }

    /**
     * Maps a group name, or the "Common" marker, to a PermissionCategory. Null and any unlisted
     * name both give Other, so the calendar, SMS and sensors groups report Other even though they
     * get rows in the popup.
     */
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        permissionName?.let {
            when (permissionName) {
                Manifest.permission_group.PHONE -> return Permission.PermissionCategory.Phone
                Manifest.permission_group.CONTACTS -> return Permission.PermissionCategory.Contacts
                Manifest.permission_group.CAMERA -> return Permission.PermissionCategory.Camera
                Manifest.permission_group.MICROPHONE -> return Permission.PermissionCategory.Microphone
                Manifest.permission_group.LOCATION -> return Permission.PermissionCategory.Location
                Manifest.permission_group.STORAGE -> return Permission.PermissionCategory.Storage
                "Common" -> return Permission.PermissionCategory.Common
            }
        }?: run {
            return Permission.PermissionCategory.Other
        }
        return Permission.PermissionCategory.Other
    }

    /**
     * Fills the popup from permissionList and wires the OK button; it runs after the lists are
     * built and again after every re-inflation. A group gets a row only if both its title and
     * description are non-blank.
     */
    @SuppressLint("InlinedApi")
    private fun resetUI() {
        permissionLayoutContentView = findViewById<View>(context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", context.packageName)) as LinearLayout
        permissionLayoutButtonOK = findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_main_button", "id", context.packageName)) as TextView
        permissionLayoutButtonOK.setTouchEffect {
            finish()
        }

        // Rows from a previous run are emptied and forgotten, so a run after re-inflation keeps no
        // stale references.
        for (startIdx in this.textViewArr.indices) {
            this.textViewArr[startIdx].removeAllViews()
        }
        this.textViewArr.clear()

        val count = this.permissionList.size

        if (count > 0) {
            var iBt = 0
            while (iBt < count) {
                // A blank title or description skips this group without inflating a row.
                if (getContentsStr(this.permissionList[iBt], 0).isBlank()) {
                    ++iBt
                    continue
                }
                if (getContentsStr(this.permissionList[iBt], 1).isBlank()) {
                    ++iBt
                    continue
                }
                val layoutContents = View.inflate(this.activity, context.resources.getIdentifier("hive_permission_content", "layout", context.packageName), null) as LinearLayout

                val textViewString = layoutContents.findViewById<TextView>(context.resources.getIdentifier("hive_permission_string_text_view", "id", context.packageName))!!

                val titleStr = getContentsStr(permissionList[iBt], 0)
                val contentStr = getContentsStr(permissionList[iBt], 1)
                // The title colour depends on the theme setting; the title is bolded and followed
                // by a line break, then the description.
                val colorTitleTag = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) "#2d3137" else "#ffffff"
                textViewString.text =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml("<font face='sans-serif' color='$colorTitleTag'> <b> " + titleStr + " </b></font> <br> " + contentStr, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml("<font face='sans-serif' color='$colorTitleTag'> <b> " + titleStr + " </b></font> <br> " + contentStr)
                    }
                // The row for the last list index has the margins of its text view cleared.
                if (iBt == count - 1) {
                    (textViewString.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, 0)
                }
                this.textViewArr.add(layoutContents)
                permissionLayoutContentView.addView(layoutContents)

                ++iBt
            }
        }

        // Shown whenever permissionList is non-empty, regardless of how many rows were actually
        // added.
        if (count > 0) {
            val textViewDialogMessage: TextView = findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_message", "id", context.packageName)) as TextView
            textViewDialogMessage.visibility = View.VISIBLE
        }

        // The listener removes itself after the first layout pass
        permissionLayoutButtonOK.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    val viewTreeObserver = permissionLayoutButtonOK.getViewTreeObserver()
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    val viewTreeObserver = permissionLayoutButtonOK.getViewTreeObserver()
                    @Suppress("DEPRECATION")
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })


    }

    /**
     * Only notifies the listener; with no listener this does nothing, and it never removes the
     * view itself.
     */
    fun finish() {
        finishedListener?.onFinished()
    }

    /**
     * The back key is treated the same as pressing OK; the owner must forward the key event here.
     */
    fun onBackKeyDown() {
        finish()
    }

    /**
     * The popup is rebuilt rather than adjusted: old children are removed, the layout is inflated
     * again into this view and reinstalled as content, then resetUI recreates the rows from the
     * lists computed in init, which are not recomputed.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration?) {
        super.onConfigurationChanged(newConfig)

        rootView?.removeAllViews()
        val layoutRelative = View.inflate(activity, context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName), this as ViewGroup) as RelativeLayout
        rootView = layoutRelative
        activity.setContentView(layoutRelative)

        resetUI()
    }

    /**
     * Removes the popup's children; rootView is set only when a listener was given or after a
     * configuration change, so otherwise this does nothing.
     */
    fun release() {
        rootView?.removeAllViews()
    }
}
