/*
 * Exposes permission-description data types and one request entry point, which hands the caller's
 * listener to PermissionImpl between a call log entry and a return log entry. A PermissionViewData
 * holds overall text plus two lists of PermissionViewUnitData, each tagged with a
 * PermissionCategory. Results reach the caller through PermissionViewDataListener as a ResultAPI
 * and possibly null data.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

object Permission {
    val TAG = Permission::class.java.simpleName

    /**
     * Ids run from 1 to 9 for the named categories, and Other is set apart at 99999.
     */
    enum class PermissionCategory(val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999)
    }

    class PermissionViewData (
        var contents: String,
        var permissions: ArrayList<PermissionViewUnitData>,
        var commons: ArrayList<PermissionViewUnitData>
    ) {
        /**
         * Builds a debug dump: a header, then contents, then each permissions entry followed by
         * each commons entry. Each entry is written as title, contents, native name and category
         * on separate lines after a blank line, so empty lists add nothing past the contents.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("\n==== PermissionViewData ====\n")

            sb.append("\n").append(this.contents).append("\n")
            this.permissions.forEach {
                sb.append("\n").append(it.title).append("\n")
                sb.append(it.contents).append("\n")
                sb.append(it.nativePermissionName).append("\n")
                sb.append(it.permissionCategory).append("\n")
            }
            this.commons.forEach {
                sb.append("\n").append(it.title).append("\n")
                sb.append(it.contents).append("\n")
                sb.append(it.nativePermissionName).append("\n")
                sb.append(it.permissionCategory).append("\n")
            }

            return sb.toString()
        }
    }

    class PermissionViewUnitData (
        var title: String,
        var contents: String,
        var nativePermissionName: String,
        var permissionCategory: PermissionCategory
    )

    interface PermissionViewDataListener {
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData?)
    }

    fun requestPermissionViewData(
        listener: PermissionViewDataListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PermissionImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
