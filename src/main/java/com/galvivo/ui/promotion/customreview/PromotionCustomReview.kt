/*
 * Shows a custom review prompt inside a HiveUiActivity, fills its layout from a CustomReview, and
 * reports the user's choice to a PromotionCustomReviewListener. show stores the listener and
 * launches the activity with this object as its lifecycle callback; the activity then calls
 * onCreate, which binds the texts, buttons, image and layout. The showing flag is shared across
 * these calls: onCreate sets it, onDestroy keeps it through a recreate, and show checks it to skip
 * a second launch. The left, right and close controls each notify the listener and then finish the
 * activity.
 */
package com.galvivo.ui.promotion.customreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.Glide
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveTextView
import kotlin.math.roundToInt

class PromotionCustomReview(private val parentActivity: Activity, private val customReview: CustomReview) : OnActivityLifecycle() {

    private val TAG = PromotionCustomReview::class.java.simpleName

    /**
     * True from onCreate until a destroy that is not a recreate.
     */
    private var showing = false
    private var listener: PromotionCustomReviewListener? = null

    fun isShowing(): Boolean {
        return showing
    }

    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        listener?.onNext()
        return false
    }

    /**
     * Divides px by densityDpi / 160, the default density; at 480 dpi the factor is 3, so 42 px
     * gives 14.
     */
    private fun convertPxToDp(context: Context, px: Float): Float {
        val value = context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return px / value
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d(TAG, "onConfigurationChanged()")
        // Recreating runs onCreate again, which picks the image and alignment for the new
        // orientation, and onDestroy keeps showing true when HiveUiActivity reports the recreate.
        activity.recreate()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")

        showing = true
        activity.setContentView(R.layout.hive_promotion_custom_review)

        activity.findViewById<HiveTextView>(R.id.titleTextView)?.run {
            text = customReview.title
        }
        activity.findViewById<HiveTextView>(R.id.bodyTextView)?.run {
            text = customReview.msg
        }
        activity.findViewById<HiveTextView>(R.id.leftButton)?.run {
            // The auto-size range runs from 70% to 100% of the current size, with step 1 in unit 2
            // (SP); for a size of 14 this gives min round(9.8) = 10 and max 14. Any exception is
            // only logged, so the label and the click handler are still set.
            runCatching {
                val textSize = textSize
                val convertPx = convertPxToDp(activity, textSize)
                val minVal = (convertPx * 0.7).roundToInt()
                val maxVal = convertPx.roundToInt()
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minVal, maxVal, 1, 2)
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }
            text = customReview.customButtonMsg
            setTouchEffect {
                listener?.onCustom()
                activity.finish()
            }
        }
        activity.findViewById<HiveTextView>(R.id.rightButton)?.run {
            runCatching {
                val textSize = textSize
                val convertPx = convertPxToDp(activity, textSize)
                val minVal = (convertPx * 0.7).roundToInt()
                val maxVal = convertPx.roundToInt()
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minVal, maxVal, 1, 2)
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }
            text = customReview.reviewButtonMsg
            setTouchEffect {
                // A blank URL skips opening the link, but onReview is still reported and the
                // activity still finishes.
                if (customReview.reviewButtonUrl.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customReview.reviewButtonUrl))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(intent) { e ->
                        Logger.w("[PromotionCustomReview] onCreate()\ne: ${e.message}")
                    }
                }
                listener?.onReview()
                activity.finish()
            }
        }
        // The close icon reports onCancel rather than onNext.
        activity.findViewById<AppCompatImageView>(R.id.close_imageView)?.run {
            setOnClickListener {
                listener?.onCancel()
                activity.finish()
            }
        }

        val landscape = Util.isLandscape(activity)
        val isTable = Util.isTable(activity)
        val imageAlignmentRight = customReview.imageAlignmentRight
        // The double negation reduces to (!isTable && landscape), so the branches below that test
        // isLandscape || isTable are equivalent to landscape || isTable.
        val isLandscape = !(!isTable && landscape).not()
        activity.findViewById<AppCompatImageView>(R.id.imageView)?.run {
            // landImage is used whenever landscape or isTable holds, and portImage is used
            // otherwise.
            var imageUrl = if (isLandscape || isTable) {
                customReview.landImage
            } else {
                customReview.portImage
            }
            if (imageUrl.isNotBlank()) {
                Glide.with(activity).load(imageUrl).into(this)
            } else {
                Logger.w(TAG, "ImageUrl is Blank.")
            }

        }

        if (isLandscape || isTable) {
            if (imageAlignmentRight) {
                // RTL mirrors the order of linearLayout's children, and contents is set to 260 dp,
                // or 320 dp when isTable. Any exception, such as a missing view, is only logged
                // and leaves the default layout.
                try {
                    activity.findViewById<LinearLayout>(R.id.linearLayout).run {
                        layoutDirection = View.LAYOUT_DIRECTION_RTL

                        var contentWidth = 260.0f
                        if (isTable) {
                            contentWidth = 320.0f
                        }
                        activity.findViewById<View>(R.id.contents).run {
                            layoutParams.width = Util.convertDpToPx(activity, contentWidth).toInt()
                        }
                    }
                } catch (e: Exception) {
                    Logger.w(TAG, "onCreate()" +
                            " Exception : ${e.message}")
                }
            }
        }

        // This runs on every onCreate, including after a recreate, so onDialogShow can reach the
        // listener more than once for one prompt.
        listener?.onDialogShow()
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")

        // Only a HiveUiActivity can report a recreate; any other activity counts as a final
        // destroy.
        var isRecreate = false
        if (activity is HiveUiActivity) {
            isRecreate = activity.isRecreate()
        }
        showing = isRecreate

        // A destroy that comes neither from a finish recorded in isCalledFinish nor from a
        // recreate still reports onNext to the listener.
        if (!isCalledFinish && !isRecreate) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onNext()
        }
    }

    fun show(listener: PromotionCustomReviewListener) {
        Logger.d(TAG, "[PromotionCustomReview] show")
        // The listener is replaced before the showing check, so a second call redirects the
        // callbacks of the prompt that is already on screen.
        this.listener = listener

        if (showing) {
            Logger.d(TAG, "[PromotionCustomReview] isShowing")
            return
        }


        // The system screen orientation of parentActivity is passed as an extra, so the launched
        // activity opens in the same orientation.
        val hiveOrientation = com.galvivo.ui.Configuration.hiveOrientation
        val orientation = hiveOrientation.getSystemScreenOrientation(parentActivity)
        val intent = Intent().run {
            putExtra("hive_ui_activity_orientation", orientation)
            this
        }

        HiveUiActivity.launch(parentActivity, intent, this)
    }
}
