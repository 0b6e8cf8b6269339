/*
 * Shows the delete confirm dialog from its own layout. It has no data to redraw, so refresh only
 * logs.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class C2_DeleteGuideUi(
    parentActivity: Activity
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_c2_delete_guide
) {
    override fun refresh() {
        Logger.d("[DeviceManagement] $tag - refresh()")
    }
}
