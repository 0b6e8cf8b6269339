/*
 * Runs a full-screen repayment screen hosted by a HiveUiActivity. show stores the listener and
 * launches the activity with this object as its lifecycle handler. onCreate inflates the layout,
 * binds the views and wires the two buttons. refresh fills the views from the RepaymentSource on
 * the UI thread. isShowing and lunchActivity are set in onCreate and cleared in onDestroy, so
 * refresh does nothing unless the screen is live, and most other callbacks only pass through to
 * the optional activityLifecycle.
 */
package com.galvivo.ui.repayment

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.source.RepaymentSource

/**
 * parentActivity is only used to launch the host activity and read its orientation;
 * activityLifecycle, when set, receives each callback after the local handling.
 */
class RepaymentUi(
    private val parentActivity: Activity,
    private val dataSource: RepaymentSource,
    var activityLifecycle: OnActivityLifecycle? = null
) : OnActivityLifecycle() {

    /**
     * This is the activity currently hosting the screen, or null when none is; refresh needs it
     * for resources and to post work to the UI thread.
     */
    var lunchActivity: Activity? = null

    /**
     * This is true from onCreate until onDestroy; show checks it to avoid a second launch, and
     * refresh checks it to skip work when no views are bound.
     */
    var isShowing: Boolean = false
        private set

    /**
     * show sets this before launching, so it is already in place when onCreate hands it to the
     * adapter.
     */
    private var listener: RepaymentListener? = null

    private lateinit var rectangle1Title: TextView
    private lateinit var rectangle1Content: TextView

    private lateinit var rectangle2Title: TextView
    private lateinit var rectangle2RecyclerViewAdapter: RepaymentItemViewAdapter
    private lateinit var rectangle2CsCode: TextView
    private lateinit var rectangle2InquireButton: TextView
    private lateinit var rectangle2StartGameButton: TextView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        lunchActivity = activity

        isShowing = true
        activity.setContentView(R.layout.hive_repayment)

        rectangle1Title = activity.findViewById(R.id.hive_repayment_rectangle_1_title)
        rectangle1Content = activity.findViewById(R.id.hive_repayment_rectangle_1_content)

        rectangle2Title = activity.findViewById(R.id.hive_repayment_rectangle_2_title)
        activity.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view).apply {
            layoutManager = LinearLayoutManager(activity)
            // The adapter receives the listener value as it stands at creation time.
            rectangle2RecyclerViewAdapter = RepaymentItemViewAdapter(activity, dataSource, listener)
            adapter = rectangle2RecyclerViewAdapter
        }
        rectangle2CsCode = activity.findViewById(R.id.hive_repayment_rectangle_2_cs_code)
        rectangle2InquireButton = activity.findViewById<TextView>(R.id.hive_repayment_rectangle_2_inquire_button).apply {
            // The inquiry URL is read from the data source at click time; the click does nothing
            // while no listener is set.
            setTouchEffect(eventListener = {
                listener?.onInquiry(dataSource.inquiryUrl)
            })
        }
        rectangle2StartGameButton = activity.findViewById<TextView>(R.id.hive_repayment_rectangle_2_start_game_button).apply {
            // This checks completion again even though refresh also disables the button while
            // items remain.
            setTouchEffect(eventListener = {
                if (dataSource.isFullComplete()) {
                    listener?.onStartGame()
                    // Finishing here goes through onDestroy, where the isCalledFinish check
                    // decides whether listener.onDestroy is called.
                    activity.finish()
                }
            })
        }
        // The first fill happens here, after every lateinit view field has been assigned, which
        // refresh relies on.
        refresh()

        activityLifecycle?.onCreate(activity, savedInstanceState)
    }

    /**
     * This may be called from any thread; all view work is posted to the UI thread of the hosting
     * activity.
     */
    fun refresh() {
        Logger.d("[RepaymentUi] refresh")

        if (isShowing) {
            lunchActivity?.let { activity ->
                activity.runOnUiThread {
                    rectangle1Title.text = dataSource.guideTitle
                    rectangle1Content.text = dataSource.guideContent

                    val repaymentItem = activity.resources.getString(R.string.hive_repayment_repayment_item)
                    val csCase = activity.resources.getString(R.string.hive_repayment_cases)
                    // With completeCount 2 and fullCount 5, this shows the item label, then
                    // "(2/5", then the cases label and ")".
                    rectangle2Title.text = "$repaymentItem (${dataSource.completeCount}/${dataSource.fullCount} $csCase)"
                    // The whole list is redrawn, since any item may have changed completion state.
                    rectangle2RecyclerViewAdapter.notifyDataSetChanged()

                    rectangle2CsCode.text = "CS CODE : ${dataSource.csCode}"
                    rectangle2InquireButton.text = activity.resources.getString(R.string.hive_repayment_customer_support)
                    rectangle2StartGameButton.text = activity.resources.getString(R.string.hive_repayment_start_game)

                    // Once every item is complete, the button is enabled and restyled with the
                    // theme's main popup button background and commonWhite text.
                    if (dataSource.isFullComplete()) {
                        rectangle2StartGameButton.isEnabled = true

                        TypedValue().let {
                            // Passing true resolves attribute references, so resourceId points to
                            // the final drawable or color.
                            activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, it, true)
                            rectangle2StartGameButton.background = ContextCompat.getDrawable(activity, it.resourceId)
                        }
                        TypedValue().let {
                            activity.theme.resolveAttribute(R.attr.commonWhite, it, true)
                            rectangle2StartGameButton.setTextColor(ContextCompat.getColor(activity, it.resourceId))
                        }
                    } else {
                        rectangle2StartGameButton.isEnabled = false
                    }
                }
            }
        } else {
            Logger.d("[RepaymentUi] is not showing")
        }
    }

    /**
     * A host that is not a HiveUiActivity counts as not recreating.
     */
    override fun onDestroy(activity: Activity) {
        var isRecreate = false
        if (activity is HiveUiActivity) {
            isRecreate = activity.isRecreate()
        }

        // The listener hears about the destroy only when the screen is closing for a reason other
        // than finish or recreation.
        if (!isCalledFinish && !isRecreate) {
            listener?.onDestroy()
        }

        // Clearing this state turns refresh into a no-op and lets a later show launch the screen
        // again.
        isShowing = false
        lunchActivity = null

        activityLifecycle?.onDestroy(activity)
    }

    /**
     * From here down, callbacks only pass through to activityLifecycle when one is set.
     */
    override fun onStart(activity: Activity) {
        activityLifecycle?.onStart(activity)
    }

    override fun onResume(activity: Activity) {
        activityLifecycle?.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        activityLifecycle?.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        activityLifecycle?.onStop(activity)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        activityLifecycle?.onSaveInstanceState(activity, outState)
    }

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        activityLifecycle?.onRestoreInstanceState(activity, savedInstanceState, persistentState)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // Recreating runs onDestroy and then onCreate again, which rebinds every view to the new
        // layout and refreshes it from the data source.
        activity.recreate()
        activityLifecycle?.onConfigurationChanged(activity, newConfig)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        activityLifecycle?.onWindowFocusChanged(activity, hasFocus)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[RepaymentUi] onActivityResult")
        activityLifecycle?.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        activityLifecycle?.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {
        activityLifecycle?.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
    }

    override fun onRestart(activity: Activity) {
        activityLifecycle?.onRestart(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        activityLifecycle?.onNewIntent(activity, intent)
    }

    // Back press is consumed so the screen cannot be dismissed that way
    override fun onBackPressed(): Boolean = true

    /**
     * While the screen is already showing, this returns without replacing the existing listener.
     */
    fun show(repaymentListener: RepaymentListener) {
        Logger.d("[RepaymentUi] show")

        if (!isShowing) {
            listener = repaymentListener

            // The parent's current system orientation is passed as an extra, so the hosting
            // activity can open in the same orientation.
            val activityOrientation = com.galvivo.ui.Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)

            val intent = Intent().apply {
                putExtra("hive_ui_activity_orientation", activityOrientation)
            }

            // Passing this makes the launched activity call back into onCreate and the other
            // overrides here.
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }
}
