/*
 * Makes RecyclerView smooth scrolls use a custom LinearSmoothScroller that travels at a fixed time
 * per inch and stops once the target is visible. The smooth scroll is started later, on the main
 * thread.
 */
package com.galvivo.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SmoothScrollLinearLayoutManager(private val mContext: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(mContext, orientation, reverseLayout) {
  override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
    val smoothScroller =
      AnySnappedSmoothScroller(
        mContext
      )
    smoothScroller.targetPosition = position
    // Starting is posted rather than called directly, so it runs as a later main-thread message on
    // whatever thread the request came from.
    Handler(Looper.getMainLooper()).post { startSmoothScroll(smoothScroller) }
  }

  private inner class AnySnappedSmoothScroller(context: Context) :
    LinearSmoothScroller(context) {
    val MILLISECONDS_PER_INCH = 110f

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
      // Time per pixel is 110 ms spread over the density in dpi: at 440 dpi this gives 0.25 ms per
      // pixel, so one physical inch always takes about 110 ms.
      return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
      // Uses the outer manager's vector, which takes orientation and reverseLayout into account.
      return this@SmoothScrollLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
    }

    /**
     * With SNAP_TO_ANY the target aligns to whichever edge it enters from, and there is no extra
     * scroll if it is already fully visible.
     */
    override fun getHorizontalSnapPreference(): Int {
      return SNAP_TO_ANY
    }

    override fun getVerticalSnapPreference(): Int {
      return SNAP_TO_ANY
    }
  }
}
