/*
 * Returns localized promotion strings from Resource, giving an empty string when a key is missing.
 */
package com.galvivo.promotion

import android.content.Context
import com.galvivo.ui.Resource

internal object PromotionWords {
    fun getProgressDialogText(context: Context): String {
        return Resource.getString("hive_promotion_in_progress") ?: ""
    }

    fun getTextForCustomSizeView(context: Context): String {
        return Resource.getString("hive_promotion_style_banner") ?: ""
    }
}
