package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/**
 * 등록 가능한 기기 수 초과 안내 화면.
 */
class B2_DevicesExceededGuideUi(parentActivity: Activity): A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_b2_devices_exceeded_guide)
