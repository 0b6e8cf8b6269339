/*
 * Thin facade that forwards permission requests and share requests to PlatformHelperImpl, writing
 * a log entry with empty detail before and after each forward. Callers receive results only
 * through the listener interfaces declared here.
 */
package com.galvivo

import android.annotation.TargetApi
import android.os.Build
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare

object PlatformHelper {
    val TAG = PlatformHelper::class.java.simpleName

    interface PlatformHelperListener {
        /**
         * isSuccess is nullable, so callers must handle a null outcome as well as true and false.
         */
        fun onShare(isSuccess: Boolean?)
    }

    /**
     * Receives the outcome split into granted and denied permission name lists, alongside a
     * ResultAPI.
     */
    interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }

    /**
     * 유저 권한 요청한다.
     *
     * @param requests   요청할 권한
     * @param listener   완료 콜백
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.requestUserPermissions(requests, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공유를 요청한다.
     *
     * @param platformShare PlatformShare 타입
     * @param listener   공유 결과 콜백
     */
    fun share(platformShare: PlatformShare, listener: PlatformHelperListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.share(platformShare, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

}
