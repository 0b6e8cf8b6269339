/*
 * Holds a share request as a type number plus subject, text and media stored under fixed keys in
 * one map, which the share intent builders read.
 */
package com.galvivo.platformhelper

import java.util.HashMap

class PlatformShare {

    companion object {
        val SHARE_TYPE = "shareType"
        val SHARE_TEXT = 1
        val SHARE_MEDIA = 2

        val DATA_SUBJECT = "shareSubject"
        val DATA_TEXT = "shareText"
        val DATA_MEDIA = "shareMedia"
    }


    /**
     * Defaults to 0, which matches neither SHARE_TEXT (1) nor SHARE_MEDIA (2).
     */
    var shareType:Int = 0
    private val shareData = HashMap<String, Any>()

    var media: Array<String>
        get() = shareData[DATA_MEDIA] as Array<String>
        set(value) {
            shareData[DATA_MEDIA] = value
        }

    /**
     * Unset or non-string values read back as "", so subject and text are never null.
     */
    val subject
        get() = shareData[DATA_SUBJECT] as? String ?: ""

    val text
        get() = shareData[DATA_TEXT] as? String ?: ""


    fun setSubject(subject: String) {
        shareData[DATA_SUBJECT] = subject
    }

    fun setText(text: String) {
        shareData[DATA_TEXT] = text
    }
}
