/*
 * Resumes a suspended permission check with true once the permission flow reports back. Before
 * resuming, it marks the check as done when the permission view was requested or is enabled in
 * configuration, and it sends a permission-popup funnel event.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class PermissionCheckListener(private val cont: CancellableContinuation<Boolean>) : CheckPermission.OnAuthCheckPermissionListener {

  override fun onAuthCheckPermissionListener() {
    LoggerImpl.d(AuthV4.TAG, "[AuthV4] onAuthCheckPermissionListener")

    if (PermissionImpl.hasCalledRequestPermissionViewData() || ConfigurationImpl.getHivePermissionViewOn()) {
      CheckPermission.checked()
    }

    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)
    // The isActive guard skips resuming a continuation that was cancelled or has already been
    // resumed.
    if (cont.isActive) cont.resume(true)
  }
}
