/*
 * Wraps a permission-view-data listener. It rewrites two pairs of in-progress and skip codes into
 * success results that carry the V4 code, logs the result and data, and then forwards them
 * unchanged in order.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class PermissionViewDataRelay(
    private val fApiName: String,
    private val listener: Permission.PermissionViewDataListener
) : Permission.PermissionViewDataListener {

    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        var res = result
        // For example, AuthSkipPermissionView becomes a SUCCESS result with
        // AuthV4SkipPermissionView and no message. Any other code passes through as the original
        // result.
        when (result.code) {
            ResultAPI.Code.AuthSkipPermissionView, ResultAPI.Code.AuthV4SkipPermissionView -> {
                res = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView)
            }
            ResultAPI.Code.AuthInProgressRequestPermissionViewData, ResultAPI.Code.AuthV4InProgress -> {
                res = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4InProgress)
            }
            else -> {
            }
        }

        // When data is null, nothing is appended to the logged text.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, res.toString() + (data?.toString() ?: ""))
        listener.onPermissionViewData(res, data)
    }
}
