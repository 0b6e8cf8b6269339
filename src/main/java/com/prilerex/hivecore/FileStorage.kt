/*
 * Wraps whole-file reads, writes, existence checks and deletes so that errors are logged and
 * returned as false or null rather than thrown. Each method is synchronized on the FileStorage
 * object, so these calls never overlap within the process, though direct File access elsewhere is
 * not covered.
 */
package com.prilerex.hivecore

import java.io.File

object FileStorage {

    @Synchronized
    fun delete(targetFile: File) : Boolean {
        return try {
            targetFile.delete()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }

    @Synchronized
    fun isExistFile(targetFile: File) : Boolean =
        try {
            // A directory at the path counts as no file.
            targetFile.exists() && !targetFile.isDirectory
        } catch(e: Exception) {
            false
        }

    @Synchronized
    fun read(sourceFile: File) : ByteArray? {
        return try {
            sourceFile.readBytes()
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            null
        }
    }

    @Synchronized
    fun write(targetFile: File, contents: ByteArray) : Boolean {
        return try {
            targetFile.writeBytes(contents)
            true
        } catch (e: Exception) {
            Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error)
            false
        }
    }

}
