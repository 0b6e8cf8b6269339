package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/**
 * 휴대전화 번호 변경 - 완료
 *
 * [refresh] 화면 표시를 최신 정보로 갱신
 * [show] 화면 표시, 화면이 표시된 이후 발생하는 이벤트는 OnButton...Listener 동일 전달
 */
class C14_ChangeMobilePhoneNoCompleteUi(
    parentActivity: Activity
) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    layoutResId = R.layout.hive_device_management_c14_change_mobile_phone_no_complete
)
