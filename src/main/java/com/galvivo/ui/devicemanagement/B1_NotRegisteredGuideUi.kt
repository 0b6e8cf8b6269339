package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/**
 * 미등록 기기 안내 화면.
 */
class B1_NotRegisteredGuideUi(parentActivity: Activity): A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_b1_not_registered_guide)
