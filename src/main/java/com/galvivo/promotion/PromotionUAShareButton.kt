/*
 * An image button that shows the icon for one share channel. Assigning buttonSNSType stores the
 * value in type and replaces the image with a drawable looked up by resource name through
 * Resource.getDrawableId and loaded with AppCompatResources. When no usable id comes back, or the
 * type has no branch, the drawable is null and the button is left without an image. The context
 * from whichever constructor ran is kept for these lookups.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import com.galvivo.ui.Resource

class PromotionUAShareButton : AppCompatImageButton {
    /**
     * Starts as URL, but no constructor loads an icon, so the button stays blank until
     * buttonSNSType is assigned.
     */
    internal var type : PromotionUAShareDialog.SnsType = PromotionUAShareDialog.SnsType.URL
    /**
     * Set in every constructor and read only by getSNSDrawable for resource lookups.
     */
    internal var context : Context

    constructor(context: Context) : super(context) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.context = context
    }

    /**
     * Reading returns the stored type. Writing also reloads the icon, so assigning the same value
     * again still fetches the drawable again.
     */
    var buttonSNSType:PromotionUAShareDialog.SnsType
        get() = type
        set(value) {
            type = value
            setImageDrawable(getSNSDrawable(value))
        }

    // Resolves the button icon for the given SNS type; null when the drawable resource is missing.
    private fun getSNSDrawable(type: PromotionUAShareDialog.SnsType) : Drawable? {
        // Each branch loads a drawable only when the id is above zero. Any enum value not listed
        // falls through to the else branch and gets null.
        return when (type) {
            PromotionUAShareDialog.SnsType.KAKAO -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_kakao")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            PromotionUAShareDialog.SnsType.LINE -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_line")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            PromotionUAShareDialog.SnsType.FACEBOOK -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_facebook")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            PromotionUAShareDialog.SnsType.WHATSAPP -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_whatsapp")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            PromotionUAShareDialog.SnsType.MESSENGER -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_messenger")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            PromotionUAShareDialog.SnsType.WECHAT -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_wechat")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            PromotionUAShareDialog.SnsType.URL -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_url")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            PromotionUAShareDialog.SnsType.SMS -> {
                val ids = Resource.getDrawableId(context,"promotion_ua_share_btn_sms")
                if(ids > 0) AppCompatResources.getDrawable(context,ids)
                else null
            }
            else -> null
        }
    }
}
