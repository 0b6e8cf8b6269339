package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/**
 * 게스트 오류 안내 화면.
 */
class C0_GuestErrorGuideUi(parentActivity: Activity): A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c0_guest_error_guide)
