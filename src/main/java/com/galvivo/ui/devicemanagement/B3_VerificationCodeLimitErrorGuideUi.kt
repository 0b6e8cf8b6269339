package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/**
 * 인증번호 제한 오류 안내 화면.
 */
class B3_VerificationCodeLimitErrorGuideUi(parentActivity: Activity): A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_b3_verification_code_limit_error_guide)
