/*
 * Plays one YouTube video full screen from intent extras and reports how playback ended back to
 * the caller through the activity result. onCreate turns string extras into delays and flags. It
 * then either builds the player or finishes at once with UNABLE_TO_PLAY when no videoId is given.
 * initYouTubePlayerView copies query parameters into the iframe options and registers a listener
 * whose onReady, onStateChange and onError drive play, onFinishVideo and the error path. It also
 * attaches PromotionWebVideoPlayerUiController for the close button. Each outcome is stored in
 * mResult and sent as a copy of the launching intent with a "result" extra, always under
 * RESULT_OK, so callers must read the extra rather than the result code.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

open class PromotionWebVideoActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PromotionWebVideoActivity"
        /**
         * Values of the "result" extra; since every setResult here uses RESULT_OK, these codes are
         * the only way a caller tells outcomes apart.
         */
        val UNDEFINED_RESULT = -1
        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2
    }

    private val mActivity = this
    /**
     * Milliseconds; onCreate always overwrites both delays before the controller reads them.
     */
    private var mDelayToShowCloseButton  = -1L
    private var mDelayToHideCloseButton  = -1L
    /**
     * Last outcome recorded on this side; onDestroy checks it to decide whether to write
     * UNDEFINED_RESULT.
     */
    private var mResult = UNDEFINED_RESULT
    private var mYTVideoId: String? = null
    private var mQueryParameter: String? = null
    private var mAutoPlay: Boolean = false
    private var mLoop: Boolean = false
    private var mEnableUserInteraction: Boolean = false
    private var mYTPlayerView: YouTubePlayerView? = null
    private var promotionWebVideoPlayerUiController: PromotionWebVideoPlayerUiController? = null
    /**
     * Assigned first in onCreate; every later Intent(mIntent) copy, including those in posted
     * callbacks, depends on it.
     */
    private lateinit var mIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Resource.getLayoutId(this, "promotion_webvideo_main"))
        mIntent = intent
        // Default result until an outcome is recorded.
        mActivity.setResult(Activity.RESULT_OK, Intent(mIntent).putExtra("result", UNDEFINED_RESULT))
        val decorView = window.decorView
        // uiFlags is only logged in this method and is not applied to the decor view here.
        val intentExtra: Int = mIntent.getIntExtra("uiFlags", 0)
        LoggerImpl.d(TAG, "Ya uiFlags of this : ${decorView.systemUiVisibility}")
        LoggerImpl.d(TAG, "Ya uiFlags from intent : $intentExtra")
        LoggerImpl.d("TAG", "call setSystemUiVisibility")
        Util.setOnSystemUiVisibilityChangeListener(decorView)

        mYTVideoId = mIntent.getStringExtra("videoId")

        var cond = mIntent.getStringExtra("showAfter")
        // Seconds become milliseconds: showAfter "5" gives 5000, while a missing or empty value
        // gives 3000.
        mDelayToShowCloseButton = if ( !TextUtils.isEmpty(cond) ) cond!!.toLong()*1000 else 3000

        cond = mIntent.getStringExtra("hideAfter")
        // A missing hideAfter keeps -1, which is handed unchanged to the controller's hide timer.
        mDelayToHideCloseButton = if ( !TextUtils.isEmpty(cond) ) cond!!.toLong()*1000 else -1L

        mQueryParameter = mIntent.getStringExtra("queryParameter")
        // An empty string is turned into null, so later code only has to handle the null case.
        mQueryParameter = if ( TextUtils.isEmpty(mQueryParameter) ) null else mQueryParameter

        cond = mIntent.getStringExtra("autoplay")
        // Only the exact string "1" enables a flag; "true" or "0" leave it off, and the same rule
        // applies to the next two flags.
        mAutoPlay = if ( !TextUtils.isEmpty(cond) ) "1" == cond else false

        cond = mIntent.getStringExtra("enableUserInteraction")
        mEnableUserInteraction = if ( !TextUtils.isEmpty(cond) ) "1" == cond else false

        cond = mIntent.getStringExtra("loop")
        mLoop = if ( !TextUtils.isEmpty(cond) ) "1" == cond else false

        if ( !TextUtils.isEmpty(mYTVideoId) ) {
            mYTPlayerView = findViewById(Resource.getViewId(this, "youtube_player_view"))
            initYouTubePlayerView()
        } else {
            val intent = Intent(mIntent)
            intent.putExtra("result", UNABLE_TO_PLAY)
            intent.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(Activity.RESULT_OK, intent)
            mResult = UNABLE_TO_PLAY
            finish()
        }
    }

    private fun initYouTubePlayerView() {
        // Registering the view as a lifecycle observer lets it receive this activity's lifecycle
        // events.
        mYTPlayerView?.let(lifecycle::addObserver)

        val iFramePlayerOptions = IFramePlayerOptions.Builder()
        if ( !TextUtils.isEmpty(mQueryParameter) ) {
            val uriBuilder = Uri.Builder()
            uriBuilder.encodedQuery(mQueryParameter)
            val uri = uriBuilder.build()
            // Each query key becomes an iframe option: for "controls=0&playlist=abc" only
            // controls=0 is added, because playlist is skipped.
            for (key in uri.queryParameterNames) {
                if ( key == "playlist" ) {
                    continue
                }
                iFramePlayerOptions.addString(key, uri.getQueryParameter(key))
            }
        }
        val listener: AbstractYouTubePlayerListener = object : AbstractYouTubePlayerListener() {
            override fun onError(youTubePlayer: YouTubePlayer?, error: PlayerConstants.PlayerError?) {
                super.onError(youTubePlayer, error)
                // Posting to the main looper runs the result update and finish on the UI thread,
                // whatever thread the callback arrives on.
                Handler(mainLooper).post {
                    val i = Intent(mIntent)
                    i.putExtra("result", UNABLE_TO_PLAY)
                    mActivity.setResult(Activity.RESULT_OK, i)
                    mResult = UNABLE_TO_PLAY
                    finish()
                }
            }
            override fun onReady(youTubePlayer: YouTubePlayer) {
                play(youTubePlayer)
            }
            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?) {
                super.onStateChange(youTubePlayer, state)
                LoggerImpl.d(TAG, "PlayerState : $state")
                if ( state == PlayerConstants.PlayerState.ENDED ) {
                    // When loop is on, play runs again on ENDED, which reloads or cues the same
                    // video from 0 seconds.
                    if ( !mLoop ) {
                        onFinishVideo()
                    } else {
                        play(youTubePlayer)
                    }
                }
            }
        }
        (mYTPlayerView)?.initializePlayer(listener, true, iFramePlayerOptions.build())
        (mYTPlayerView)?.playerUiController?.showUi(false)

        val root: View? = (mYTPlayerView)?.inflateCustomPlayerUi(Resource.getLayoutId(Configuration.context, "promotion_video_control_dialog"))
        val player: YouTubePlayer? = (mYTPlayerView)?.youTubePlayer
        val playerUiControllerListener: PromotionWebVideoPlayerUiController.PlayerUiControllerListener = object : PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
            override fun onCloseButton() {
                onCancelVideo()
            }
        }
        // If either value is null, no controller is created, and play's close-button calls through
        // ?. do nothing.
        if (root != null && player != null) {
            promotionWebVideoPlayerUiController = PromotionWebVideoPlayerUiController(root, player, playerUiControllerListener).apply {
                setDelayToHideCloseButton(mDelayToHideCloseButton)
                setDelayToShowCloseButton(mDelayToShowCloseButton)
                setEnableUserInteraction(mEnableUserInteraction)
            }
        }

        (mYTPlayerView)?.addYouTubePlayerListener(promotionWebVideoPlayerUiController)
        (mYTPlayerView)?.enterFullScreen()
    }

    /**
     * With autoplay, the video loads and starts while the close button waits for its show timer.
     * Otherwise the video is only cued and the close button appears at once.
     */
    private fun play(youTubePlayer: YouTubePlayer) {
        if ( mAutoPlay ) {
            youTubePlayer.loadVideo(mYTVideoId, 0.0F)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer()
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0.0F)
            promotionWebVideoPlayerUiController?.showCloseButton()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // The base context is wrapped by HiveActivity before attaching; a null context skips the
        // super call entirely.
        if ( newBase != null ) {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    fun onFinishVideo() {
        // Records VIDEO_PLAY_FINISHED on the main thread and closes; it is reached only from ENDED
        // when loop is off.
        Handler(mainLooper).post {
            val i = Intent(mIntent)
            i.putExtra("result", VIDEO_PLAY_FINISHED)
            mActivity.setResult(Activity.RESULT_OK, i)
            mResult = VIDEO_PLAY_FINISHED
            finish()
        }
    }

    /**
     * Called from the controller's close button; it records VIDEO_PLAY_CANCELED and closes.
     */
    fun onCancelVideo() {
        Handler(mainLooper).post {
            val i = Intent(mIntent)
            i.putExtra("result", VIDEO_PLAY_CANCELED)
            mActivity.setResult(Activity.RESULT_OK, i)
            mResult = VIDEO_PLAY_CANCELED
            finish()
        }
    }

    /**
     * Back is ignored, so the close button is the user's way out of the screen.
     */
    override fun onBackPressed() {
        // do nothing
    }

    override fun onDestroy() {
        LoggerImpl.d(TAG, "onDestroy()")
        // Any exit without a recorded outcome rewrites the result as UNDEFINED_RESULT.
        if ( mResult == UNDEFINED_RESULT ) {
            val i = Intent(mIntent)
            i.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(Activity.RESULT_OK, i)
        }
        super.onDestroy()
    }
}
