/*
 * Declares a device-management screen that only shows the service cancellation complete layout.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

class C8_ServiceCancellationCompleteUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c8_service_cancellation_complete)
