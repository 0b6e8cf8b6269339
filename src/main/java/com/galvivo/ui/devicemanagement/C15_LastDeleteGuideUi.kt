package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/**
 * 최종 기기삭제 - 안내
 *
 * [refresh] 화면 표시를 최신 정보로 갱신
 * [show] 화면 표시, 화면이 표시된 이후 발생하는 이벤트는 OnButton...Listener 동일 전달
 */
class C15_LastDeleteGuideUi(
    parentActivity: Activity
) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    layoutResId = R.layout.hive_device_management_c15_last_delete_guide
)
