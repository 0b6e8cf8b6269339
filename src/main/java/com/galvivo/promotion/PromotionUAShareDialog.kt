/*
 * Shows a full-screen dimmed dialog of share buttons that send an invite message and link through
 * installed messaging apps, Facebook, SMS or the clipboard. Construction sets up the window and
 * the result reporting, and onCreate then calls init. init queries installed apps into a priority
 * queue, drains it into buttons spread across up to three rows, and sizes the panel by the button
 * count. Each button routes through onClick to one share path, and each path builds its text from
 * getInviteString or getInviteLink, which may tag the link with the channel's number. Dismissing
 * reports to the listener and finishes the host activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.prilerex.hivecore.startActivityForResultCatching
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

import java.util.PriorityQueue
import java.util.Queue

/**
 * The activity serves both for resource lookups and as the activity finished on dismiss; a null
 * listener means no result is reported.
 */
class PromotionUAShareDialog(
    val activity: Activity,
    val inviteMessage: String,
    val inviteLink: String,
    val isIdentifier: Boolean,
    val listener: Promotion.PromotionShareListener?)
    : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), View.OnClickListener {

    /**
     * Cleared to false by the dismiss listener.
     */
    internal var isShowing = false
    /**
     * Filled by init with the channels to show, then drained one entry per button, so it is empty
     * once init returns.
     */
    internal var snsTypeQueue: Queue<SnsType>? = null

    companion object {
        /**
         * Request codes passed with the text-share and SMS launches and matched in
         * onActivityResult.
         */
        private const val REQUEST_CODE_SEND_TEXT = 1626
        private const val REQUEST_CODE_SEND_SMS = 1627
    }

    /**
     * Each constant pairs a package name, or a plain label for DEFAULT, SMS and URL, with the
     * number appended as the st query parameter when isIdentifier is set. Declaration order also
     * sets button order, because the PriorityQueue in getInstallSNSAppList compares enums by
     * ordinal.
     */
    enum class SnsType(val value: Pair<String, Int>) {
        DEFAULT("DEFAULT" to 10),
        SMS("SMS" to 13),
        URL("URL" to 14),
        KAKAO("com.kakao.talk" to 20),
        LINE("jp.naver.line.android" to 21),
        WHATSAPP("com.whatsapp" to 22),
        FACEBOOK("com.facebook.katana" to 23),
        MESSENGER("com.facebook.orca" to 24),
        WECHAT("com.tencent.mm" to 25);

        val `package`: String get() = value.first

        val identifier: Int get() = value.second

        companion object {
            /**
             * Linear search by package with a URL fallback: "com.whatsapp" gives WHATSAPP and an
             * unknown name gives URL. The labels match too, so "SMS" gives SMS.
             */
            fun getEnum(value: String): SnsType {
                SnsType.values().forEach {
                    if (value == it.`package`) {
                        return it
                    }
                }
                return URL
            }
        }
    }

    init {
        // Runs at construction, before setContentView in onCreate, because window features must be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setCanceledOnTouchOutside(false)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.attributes?.dimAmount = .8f
        // Assigning the attributes back notifies the window of the changed dimAmount.
        window?.attributes = window?.attributes

        // Construction continues after this failure report, and the dismiss listener does not
        // report again when the dialog closes.
        if (inviteMessage.isEmpty() && inviteLink.isEmpty()) {
            listener?.onPromotionShare(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.PromotionShareFailed
                )
            )
        }

        // Closing reports a default ResultAPI whenever either input is non-empty, whether or not
        // any share button was used; the empty case was already reported above.
        setOnDismissListener{
            isShowing = false
            if (inviteMessage.isNotEmpty() || inviteLink.isNotEmpty()) {
                listener?.onPromotionShare(ResultAPI())
            }
        }
    }

    /**
     * Copies the message plus link, tagged with URL's number 14 when isIdentifier is set, and
     * confirms with a short toast.
     */
    private fun copyClipBoard() {
        val clipboard = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", getInviteString(SnsType.URL))
        clipboard.setPrimaryClip(clip)
        val msg = Resource.getString("hive_promotion_share_clipboard")
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks every constant, the label-only ones included, for a launchable package; a lookup that
     * throws counts as not installed. URL and SMS are then added unconditionally, so the queue has
     * at least two entries. Removal follows ordinal, so SMS and URL come out before any app: with
     * LINE and WECHAT installed the buttons run SMS, URL, LINE, WECHAT.
     */
    private fun getInstallSNSAppList(): Queue<SnsType> {
        val ret : Queue<SnsType> = PriorityQueue()
        val packageManager = activity.packageManager
        SnsType.values().forEach {
            try {
                if (packageManager.getLaunchIntentForPackage(it.`package`) != null) {
                    ret.add(it)
                }
            } catch (e: Exception) {
            }
        }
        ret.add(SnsType.URL)
        ret.add(SnsType.SMS)
        return ret
    }

    /**
     * Returns the raw inviteLink unless isIdentifier is set, in which case the link carries the
     * number of the channel in use.
     */
    private fun getInviteLink(snsType: SnsType): String {
        return if (isIdentifier) {
            getInviteLinkAppendIdentifier(snsType)
        } else {
            inviteLink
        }
    }

    /**
     * Keeps any existing query and adds st at the end, so for WHATSAPP a link ending in ?a=1 ends
     * in ?a=1&st=22 instead.
     */
    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {
        val builder: Uri.Builder = Uri.parse(inviteLink).buildUpon()
        builder.appendQueryParameter("st", snsType.identifier.toString())

        return builder.build().toString()
    }

    /**
     * Joins message and link with a newline: message Hi and link L give Hi, a newline, then L. An
     * empty message leaves only the link, with no leading newline.
     */
    private fun getInviteString(snsType: SnsType): String {
        val ret = StringBuilder()
        if (inviteMessage.isNotEmpty()) {
            ret.append(inviteMessage)
            ret.append("\n")
        }
        ret.append(getInviteLink(snsType))

        return ret.toString()
    }

    /**
     * Row choice checks tablet before portrait, so a tablet keeps its four-per-row layout in
     * either orientation.
     */
    private fun init() {
        snsTypeQueue = getInstallSNSAppList()
        val size = snsTypeQueue?.size ?: 0
        val isTablet = activity.resources.getBoolean(
            activity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", activity.packageName)
        )
        val isPortrait = activity.resources.getBoolean(
            activity.resources.getIdentifier("com_galvivo_sdk_is_portrait", "bool", activity.packageName)
        )
        var useTabletLayout = isTablet

        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"))

        val rootLayout: ConstraintLayout = findViewById(Resource.getViewId(activity, "promotion_ua_root"))
        val titleTextView: TextView = findViewById(Resource.getViewId(activity, "promotion_ua_share_textview_share"))
        titleTextView.text = Resource.getString("hive_promotion_share_title")
        val closeButton: HiveAnimationButton = findViewById(Resource.getViewId(activity, "promotion_ua_share_btn_close_image"))
        closeButton.setOnClickedListener(object: HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                this@PromotionUAShareDialog.dismiss()
            }
        })

        val bottomBodyRow1: LinearLayout = findViewById(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row1"))
        // Rows are emptied first so they hold only the generated buttons.
        bottomBodyRow1.removeAllViews()
        val bottomBodyRow2: LinearLayout = findViewById(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row2"))
        bottomBodyRow2.removeAllViews()
        val bottomBodyRow3: LinearLayout = findViewById(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row3"))
        bottomBodyRow3.removeAllViews()

        // size was captured before the loop because each pass removes the queue head.
        for (i in 0 until size) {
            val btnView: FrameLayout = View.inflate(
                activity, activity.resources.getIdentifier("promotion_ua_dialog_btn", "layout", activity.packageName), null) as FrameLayout

            val shareButton: PromotionUAShareButton = btnView.findViewById(Resource.getViewId(activity, "promotion_ua_share_button"))
            // Taking the head on each pass assigns channels in ordinal order, so index i matches
            // the i-th channel.
            snsTypeQueue?.remove()?.run {
                shareButton.buttonSNSType = this
            }
            // Forwards to onClick, which casts the view back to PromotionUAShareButton to read its
            // channel.
            shareButton.setTouchEffect { onClick(it) }

            val rowCount: Int
            // Tablets place four per row over two rows, portrait phones three per row over three
            // rows, and other cases five per row over two rows. For example, portrait with 5
            // buttons puts indexes 0 to 2 in row 1 and 3 to 4 in row 2. A later row is made
            // visible only when it receives a button.
            when {
                useTabletLayout -> {
                    when {
                        i >= 4 -> {
                            bottomBodyRow2.addView(btnView)
                            bottomBodyRow2.visibility = View.VISIBLE
                        }
                        else -> {
                            bottomBodyRow1.addView(btnView)
                        }
                    }

                    rowCount = 4
                }
                isPortrait -> {
                    when {
                        i >= 6 -> {
                            bottomBodyRow3.addView(btnView)
                            bottomBodyRow3.visibility = View.VISIBLE
                        }
                        i >= 3 -> {
                            bottomBodyRow2.addView(btnView)
                            bottomBodyRow2.visibility = View.VISIBLE
                        }
                        else -> {
                            bottomBodyRow1.addView(btnView)
                        }
                    }
                    rowCount = 3
                }
                else -> {
                    when {
                        i >= 5 -> {
                            bottomBodyRow2.addView(btnView)
                            bottomBodyRow2.visibility = View.VISIBLE
                        }
                        else -> {
                            bottomBodyRow1.addView(btnView)
                        }
                    }
                    rowCount = 5
                }
            }

            // The inflate call passed no parent, so addView gave the button default LinearLayout
            // params; reading them therefore has to come after the row is chosen.
            val layoutParams: LinearLayout.LayoutParams = btnView.layoutParams as LinearLayout.LayoutParams
            // Every button except the first in its row gets a left gap: portrait with 5 buttons
            // gives gaps to indexes 1, 2 and 4. With fewer than three buttons, which given URL and
            // SMS means two, only the second gets the two-button gap.
            if (size >= 3) {
                if (i % rowCount != 0) {
                    // getIdentifier returns 0 when no resource has that name, so a missing dimen
                    // leaves the margin untouched.
                    val leftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", activity.packageName)
                    if (leftMargin > 0) {
                        layoutParams.setMargins(activity.resources.getDimensionPixelSize(leftMargin), 0, 0, 0)
                    }
                }
            } else {
                if (i % 2 != 0) {
                    val leftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", activity.packageName)
                    if (leftMargin > 0) {
                        layoutParams.setMargins(activity.resources.getDimensionPixelSize(leftMargin), 0, 0, 0)
                    }
                }
            }
        }

        // The cast requires the root view's parent in the inflated layout to be a
        // ConstraintLayout.
        val areaLayoutParams: ConstraintLayout.LayoutParams = rootLayout.layoutParams as ConstraintLayout.LayoutParams

        // Falls back to 0 pixels when the dimen is not defined.
        var topMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", activity.packageName)
        if (topMargin > 0) {
            topMargin = activity.resources.getDimensionPixelSize(topMargin)
        } else {
            topMargin = 0
        }

        when {
            // With three or more buttons, every row shifts by the area margin and rows 2 and 3
            // also get the top gap; nothing changes if the area dimen is missing.
            size >= 3 -> {
                val leftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", activity.packageName)
                if (leftMargin > 0) {
                    setBottomBodyMargin(topMargin, activity.resources.getDimensionPixelSize(leftMargin))
                }
            }
        }

        when {
            // Five or more buttons on a non-tablet use the five-button width. A tablet with five
            // or more falls through to the four-button width, and fewer than four buttons keep the
            // layout's own width.
            size >= 5 && !useTabletLayout -> {
                val width = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", activity.packageName)
                if (width > 0) {
                    areaLayoutParams.width = activity.resources.getDimensionPixelSize(width)
                }
            }
            size >= 4 -> {
                val width = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", activity.packageName)
                if (width > 0) {
                    areaLayoutParams.width = activity.resources.getDimensionPixelSize(width)
                }
            }
        }

    }

    /**
     * Looks up rows 1 to 3 by their numbered id names and overwrites all four margins, so any
     * right or bottom margin from the layout becomes 0.
     */
    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize: Int) {
        for (i in 1..3) {
            val bottomBodyRow: LinearLayout = findViewById(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row" + i))
            val layoutParams: LinearLayout.LayoutParams = bottomBodyRow.layoutParams as LinearLayout.LayoutParams
            // The first row gets no top margin
            layoutParams.setMargins(targetLeftMarginSize, if (i == 1) 0 else targetTopMarginSize, 0, 0)
        }

    }

    /**
     * Does nothing when the Facebook share dialog cannot show link content. The invite message
     * serves as the hashtag, and the link carries FACEBOOK's number 23 when isIdentifier is set.
     */
    private fun shareFacebook() {
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareDialog = ShareDialog(activity)
            val hashtag = ShareHashtag.Builder()
                .setHashtag(inviteMessage)
                .build()
            val content = ShareLinkContent.Builder()
                .setShareHashtag(hashtag)
                .setContentUrl(Uri.parse(getInviteLink(SnsType.FACEBOOK)))
                .build()
            shareDialog.show(content)
        }
    }

    /**
     * Sends the invite as plain text limited by setPackage to the chosen app, wrapped in a chooser
     * titled from resources. The launch goes through HiveActivity.recentActivity rather than the
     * dialog's own activity.
     */
    private fun sendText(snsType: SnsType) {
        val sharingIntent = Intent()
        sharingIntent.action = "android.intent.action.SEND"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))

        sharingIntent.type = "text/plain"

        if (snsType.`package`.isNotEmpty()) {
            sharingIntent.setPackage(snsType.`package`)
        }

        var msg = Resource.getString("hive_promotion_share_selectapp")
        HiveActivity.recentActivity.startActivityForResultCatching(
            Intent.createChooser(sharingIntent, msg), REQUEST_CODE_SEND_TEXT
        )

    }

    /**
     * The sms: URI names no recipient; the invite is prefilled through sms_body and tagged with
     * SMS's number 13 when isIdentifier is set.
     */
    private fun sendSms() {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("sms:")
        intent.putExtra("sms_body", getInviteString(SnsType.SMS))
        HiveActivity.recentActivity.startActivityForResultCatching(intent, REQUEST_CODE_SEND_SMS)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        when (requestCode) {
            REQUEST_CODE_SEND_TEXT -> {

            }
            REQUEST_CODE_SEND_SMS -> {

            }
            else -> {

            }
        }
    }

    /**
     * Dispatches on the channel stored on the button: the five messaging apps share text, Facebook
     * uses its SDK dialog, URL copies to the clipboard and SMS opens the SMS composer. DEFAULT has
     * no action.
     */
    override fun onClick(v: View) {
        val snsType = (v as PromotionUAShareButton).buttonSNSType
        when (snsType) {
            SnsType.WHATSAPP, SnsType.KAKAO, SnsType.LINE,
            SnsType.MESSENGER, SnsType.WECHAT -> {
                sendText(snsType)
            }
            SnsType.FACEBOOK -> {
                shareFacebook()
            }
            SnsType.URL -> {
                copyClipBoard()
            }
            SnsType.SMS -> {
                sendSms()
            }
            else -> {
                // DO NOTHING.
            }
        }
    }

    /**
     * Every dismiss, including the close button's, also finishes the activity passed to the
     * constructor.
     */
    override fun dismiss() {
        super.dismiss()
        activity.finish()
    }

    /**
     * Dialog calls onCreate before first display, so init builds the buttons then rather than at
     * construction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }
}
