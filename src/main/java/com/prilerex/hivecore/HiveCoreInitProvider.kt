/*
 * Captures the application Context early through a ContentProvider, whose onCreate the platform
 * runs before Application.onCreate, and exposes it as a static lateinit field that HiveContext
 * reads. The provider serves no data: its query, insert, update, delete and getType calls return
 * null or 0.
 */
package com.prilerex.hivecore

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/*
앱 시작 시 Application과 별개로 생성되어 applicationContext를 initContext로 저장합니다.
 */
open class HiveCoreInitProvider : ContentProvider() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var initContext : Context
        /**
         * Lets callers check the lateinit field without the exception that an early read would
         * throw.
         */
        val isInitContextInitialized
            get() = ::initContext.isInitialized
    }

    override fun onCreate(): Boolean {
        val context = this.context ?: return false
        initContext = context.applicationContext
        Logger.coreLog("HiveCoreInitProvider created.")
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? { return null }

    override fun insert(uri: Uri, values: ContentValues?): Uri? { return null }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int { return 0 }
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int { return 0 }

    override fun getType(uri: Uri): String? { return null }

}
