/*
 * Runs the device management screen. A list that does not scroll shows each entry of
 * deviceInfoList, and two texts are filled in with maxDeviceCount. When the user taps edit or
 * delete on a row, the item adapter calls onEdit or onDelete here. These open a rename or confirm
 * dialog, and on confirm they post the chosen DeviceInfo to the OnManagementInfoListener. The
 * caller then reports the result back through setChanged or setDelete, or swaps all the contents
 * with setDeviceInfoList. Each of these changes the same list the adapter reads by position, so
 * every change must be followed by the matching adapter notify call.
 */
package com.galvivo.ui.devicemanagement

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener

class C1_DeviceManagementInfoUi(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    internal val deviceInfoList: MutableList<DeviceInfo>,
    internal val seq: String?,
    private val maxDeviceCount: Int
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_c1_device_management_info
) {
    /**
     * This overload does nothing, so the screen opens only through the OnManagementInfoListener
     * overload below. The later casts of listener to that type rely on this; with any other
     * listener type, the casts fail quietly and edits and deletes go nowhere.
     */
    override fun show(listener: OnBaseButtonListener?) {}

    fun show(listener: OnManagementInfoListener?) {
        super.show(listener)
    }

    /**
     * Posting to the main looper runs the callback on the UI thread after the current work, even
     * when this is called from another thread.
     */
    override fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel()
        }
    }

    /**
     * The back press closes the screen through onClose and returns true in every case.
     */
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        onClose()

        return true
    }

    override fun onActive() {
        Handler(Looper.getMainLooper()).post {
            listener?.onActive()
        }
    }

    /**
     * This is assigned only when the recycler view is found and really is a RecyclerView, which is
     * why refresh checks isInitialized first.
     */
    private lateinit var itemAdapter: C1_DeviceManagementInfoUi_ItemAdapter

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // 설정
        // recyclerView
        activity.findViewById<View>(R.id.hive_device_management_device_management_info_recycler_view)
            .let { it as? RecyclerView }
            ?.run {
                // The custom LayoutManager turns off vertical scrolling, so the list itself never
                // scrolls.
                layoutManager = LayoutManager(activity)
                itemAdapter = C1_DeviceManagementInfoUi_ItemAdapter(activity, this@C1_DeviceManagementInfoUi)
                adapter = itemAdapter
            }
        // text
        activity.findViewById<TextView>(R.id.hive_device_management_text_1)
            .text = activity.getString(R.string.hive_device_management_95, maxDeviceCount)
        activity.findViewById<TextView>(R.id.hive_device_management_text_2)
            .text = activity.getString(R.string.hive_device_management_96, maxDeviceCount)

        // recyclerView
        refresh()
    }


    /**
     * With zero or one device, only the last-device guide opens and nothing is sent on. For
     * example, with a size of 1 the guide appears. With two or more, the confirm dialog opens, and
     * only its onActive forwards the delete.
     */
    fun onDelete(deviceInfo: DeviceInfo) {
        // 마지막 뎌을이면 삭제할수 없음
        launchActivity?.let { activity ->
            // 0x2 - 마지막 기기 설명 팝업
            if (1 >= deviceInfoList.size) {
                C15_LastDeleteGuideUi(activity).show()
            }
            // 0x1 - 삭제 설명 팝업
            else {
                val ui = C2_DeleteGuideUi(activity)
                ui.show(object : OnBaseButtonListener {
                    override fun onCancel() {
                        ui.finish()
                    }

                    override fun onClose() {
                        ui.finish()
                    }

                    // The bundle is ignored here. The dialog is finished without waiting for the
                    // result, and the row stays in the list until setDelete is called.
                    override fun onActive(summit: Bundle?) {
                        // 삭제 루틴 ..
                        Handler(Looper.getMainLooper()).post {
                            (listener as? OnManagementInfoListener)?.onDelete(deviceInfo)
                        }
                        ui.finish()
                    }
                })
            }
        }
    }

    /**
     * Opens the rename dialog filled with the current name. Cancel and close just finish the
     * dialog.
     */
    fun onEdit(deviceInfo: DeviceInfo) {
        launchActivity?.let { activity ->
            val ui = C5_ChangeNameUi(activity, deviceInfo.deviceName)
            ui.show(object : OnBaseButtonListener {
                override fun onCancel() {
                    ui.finish()
                }

                override fun onClose() {
                    ui.finish()
                }

                override fun onActive(summit: Bundle?) {
                    // 이름 갱신 루틴..
                    val deviceName = summit?.getString(
                        "deviceName",
                        ""
                    ) ?: ""
                    // This shadows the parameter, so the listener gets a copy that differs only in
                    // deviceName.
                    val deviceInfo =
                        deviceInfo.copy(deviceName = deviceName)
                    Handler(Looper.getMainLooper()).post {
                        (listener as? OnManagementInfoListener)?.onEdit(deviceInfo)
                    }
                    ui.finish()
                }
            })
        }
    }

    /**
     * This rebinds every row, but only while the screen is showing. It runs on the UI thread
     * because callers may be on other threads.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun refresh() {
        super.refresh()
        if (isShowing) {
            launchActivity?.runOnUiThread {
                if (this::itemAdapter.isInitialized) {
                    itemAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * A null or blank errorCode means success. The row is found with indexOf, which uses equals,
     * then replaced, and only that position is redrawn. If no row matches, only a warning is
     * logged. A non-blank code opens the name error dialog and leaves the list untouched.
     */
    fun setChanged(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (errorCode.isNullOrBlank()) {
            deviceInfoList.indexOf(deviceInfo).let { index ->
                if (-1 != index) {
                    deviceInfoList[index] = deviceInfo
                    if (isShowing) {
                        launchActivity?.runOnUiThread {
                            itemAdapter.notifyItemChanged(index)
                        }
                    }
                } else {
                    Logger.w("[$tag] setChanged, is not work")
                }
            }
        } else {
            // 에러코드가 있는경우.
            launchActivity?.let {
                C6_ChangeNameErrorGuideUi(it, errorCode).show()
            }
        }
    }

    /**
     * Works like setChanged but removes the row. For example, removing index 1 of three rows
     * leaves two, and notifyItemRemoved(1) shifts the later row up. An error code opens the delete
     * error dialog instead.
     */
    fun setDelete(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (errorCode.isNullOrBlank()) {
            deviceInfoList.indexOf(deviceInfo).let { index ->
                if (-1 != index) {
                    deviceInfoList.removeAt(index)
                    if (isShowing) {
                        launchActivity?.runOnUiThread {
                            itemAdapter.notifyItemRemoved(index)
                        }
                    }
                } else {
                    Logger.w("[$tag] setDelete, is not work")
                }
            }
        } else {
            launchActivity?.let {
                C4_DeleteErrorGuideUi(it, errorCode).show()
            }
        }
    }

    /**
     * The same list object is cleared and refilled instead of being replaced, because the adapter
     * reads this exact instance.
     */
    fun setDeviceInfoList(newList: List<DeviceInfo>) {
        deviceInfoList.clear()
        deviceInfoList.addAll(newList)

        refresh()
    }

    class LayoutManager(activity: Activity) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean {
            return false
        }
    }
}
