package com.galvivo.promotion

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.authv4.Game
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.promotion.PromotionView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.server.Server
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** What the promotion tests do as the game: start it signed in as a guest, call Promotion and watch what it shows. */
internal object Promo {
    fun start(server: Server): Activity {
        val game = Game.boot(server.url())
        Game.signIn(AuthV4.ProviderType.GUEST)
        return game
    }

    /** The results a PromotionViewListener got, in order; "code:type" each. */
    class Events : Promotion.PromotionViewListener {
        val list = CopyOnWriteArrayList<String>()
        override fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType) {
            list += "${result.code}:$promotionEventType"
        }

        fun await(n: Int): List<String> {
            AppProcess.await { list.size >= n }
            return list
        }
    }

    /** Starts the HiveUiActivity the SDK asked over game for, as Android would. */
    fun openUi(game: Activity): ActivityController<HiveUiActivity> {
        AppProcess.await { shadowOf(game).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup()
    }

    /** Touches the view and lifts the finger inside it, as a player does. */
    fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** The web view the promotion dialog shows once it is up. */
    fun shownPage(): PromotionView {
        AppProcess.await { PromotionImpl.mPromotionDialog?.isShowing == true }
        return PromotionImpl.mPromotionDialog!!.container.getChildAt(0) as PromotionView
    }

    /** The page a promotion web view was given and the "promotion" object of the data it posts there. */
    fun page(view: PromotionView) = view.mUrl to JSONObject(view.mPostdata!!).getJSONObject("promotion")
}
