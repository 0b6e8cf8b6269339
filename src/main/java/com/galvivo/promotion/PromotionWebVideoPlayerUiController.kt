/*
 * Draws a close button over the YouTube player, times when it appears and disappears, and reports
 * taps through PlayerUiControllerListener. The constructor finds the button and the touch-catching
 * root view in the inflated layout, sets the button image and starts it hidden. The owning
 * activity sets the delays and the interaction flag, then calls setCloseButtonShowTimer or
 * showCloseButton. showCloseButton starts a hide timer; hideCloseButton cancels and clears that
 * timer so the next show starts a fresh one. The player listener callbacks do nothing here, and
 * the menu only keeps its items in a list.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController
import com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu
import com.galvivo.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import java.util.ArrayList

/**
 * Custom UI for the [YouTubePlayer] that shows a close button over the video.
 */
internal class PromotionWebVideoPlayerUiController(
        view: View,
        youTubePlayer: YouTubePlayer,
        private val playerUiControllerListener: PlayerUiControllerListener
): PlayerUiController, YouTubePlayerListener {

    private val youTubePlayerMenu: PromotionWebVideoPlayerMenu
    private val rootView: View
    private val closeButton: ImageView

    /**
     * Created once by setCloseButtonShowTimer and never cleared, so later calls to that method do
     * nothing.
     */
    private var timerCloseButtonShow: CountDownTimer? = null
    /**
     * Non-null while a hide countdown is pending; hideCloseButton clears it.
     */
    private var timerCloseButtonHide: CountDownTimer? = null

    private var enableUserInteraction: Boolean = false
    /**
     * Both delays are milliseconds passed straight to CountDownTimer as its total duration.
     */
    private var delayToShowCloseButton: Long = -1
    private var delayToHideCloseButton: Long = -1

    init {
        val context = Configuration.context
        youTubePlayerMenu = PromotionWebVideoPlayerMenu(context)
        closeButton = view.findViewById(Resource.getViewId(context, "iv_close_button"))
        val src: Bitmap = BitmapFactory.decodeResource(context.resources, Resource.getDrawableId(context, "hive_promotion_btn_native_x"))
        // Scaling to the source's own width and height keeps the bitmap at its original size.
        val dst: Bitmap = Bitmap.createScaledBitmap(src, src.width, src.height, true)
        closeButton.setImageBitmap(dst)
        // A tap goes to the listener, which the activity maps to VIDEO_PLAY_CANCELED.
        closeButton.setTouchEffect(Color.argb(117, 255, 255, 255)) {
            playerUiControllerListener.onCloseButton()
        }
        // Stays hidden until a timer, a touch or a cued video shows it.
        closeButton.visibility = View.GONE
        rootView = view.findViewById(Resource.getViewId(context, "youtube_control_dialog"))
        rootView.setOnTouchListener { _, event ->
            when (event.action) {
                // Every touch-down on the overlay shows the button and starts a hide timer if none
                // is pending.
                MotionEvent.ACTION_DOWN -> {
                    showCloseButton()
                }
            }
            // Touches reach the player only when user interaction is enabled
            !enableUserInteraction
        }
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, s: String) {
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerConstants.PlayerState) {
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float?) {
    }

    override fun onError(youTubePlayer: YouTubePlayer, playerError: PlayerConstants.PlayerError) {
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float?) {
    }

    override fun showUi(visible: Boolean): PlayerUiController {
        // Toggles the whole overlay, which also holds the close button, between VISIBLE and GONE.
        rootView.visibility = if ( visible ) View.VISIBLE else View.GONE
        return this
    }

    fun setDelayToHideCloseButton(mDelayToHideCloseButton: Long) {
        delayToHideCloseButton = mDelayToHideCloseButton
    }

    fun setDelayToShowCloseButton(mDelayToShowCloseButton: Long) {
        delayToShowCloseButton = mDelayToShowCloseButton
    }

    fun setEnableUserInteraction(mEnableUserInteraction: Boolean) {
        enableUserInteraction = mEnableUserInteraction
    }

    fun setCloseButtonShowTimer() {
        if ( timerCloseButtonShow == null ) {
            // With delayToShowCloseButton at 3000 and 1000 ms ticks, onFinish fires after about 3
            // seconds; onTick is unused.
            timerCloseButtonShow = object : CountDownTimer(delayToShowCloseButton, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    Handler(Looper.getMainLooper()).post {
                        showCloseButton()
                    }
                }
            }
            timerCloseButtonShow!!.start()
        }
    }

    private fun hideCloseButton() {
        closeButton.visibility = View.GONE
        // Cancelling stops a pending countdown; setting the timer to null lets the next
        // showCloseButton create a new one.
        if ( timerCloseButtonHide != null ) {
            timerCloseButtonHide!!.cancel()
        }
        timerCloseButtonHide = null
    }

    fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        // A pending hide timer is reused, so repeated touches do not extend how long the button
        // stays visible.
        if ( timerCloseButtonHide == null ) {
            timerCloseButtonHide = object : CountDownTimer(delayToHideCloseButton, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    Handler(Looper.getMainLooper()).post {
                        hideCloseButton()
                    }
                }
            }
            timerCloseButtonHide!!.start()
        }
    }

    /**
     * Custom YouTubePlayerMenu implementation.
     */
    inner class PromotionWebVideoPlayerMenu(context: Context): YouTubePlayerMenu {
        /**
         * Items are only stored; show and dismiss draw nothing.
         */
        private val menuItems: ArrayList<MenuItem> = ArrayList()
        override fun addItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.add(menuItem)
            return this
        }

        override fun removeItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.remove(menuItem)
            return this
        }

        override fun removeItem(i: Int): YouTubePlayerMenu {
            menuItems.removeAt(i)
            return this
        }

        override fun show(view: View) {
        }

        override fun dismiss() {
        }

    }

    /**
     * Implemented by the activity, which receives close-button taps through this interface.
     */
    internal interface PlayerUiControllerListener {
        fun onCloseButton()
    }

}
