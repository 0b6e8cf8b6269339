/*
 * Renders the entries of a RepaymentSource's sortedList as RecyclerView rows, expanding only the
 * rows whose marketId matches the source's selectedMarketId. Expanded rows show a title, a refund
 * time and a button styled from theme attributes according to the entry's RepaymentState. Other
 * rows collapse to a single disabled button showing the market name and its remaining count. Each
 * bind stores the row's entry on its holder, and the holder's button hands that entry to the
 * listener. The source is read at bind time, so changes to the list or the selected market show
 * only after the rows are rebound.
 */
package com.galvivo.ui.repayment

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.model.RepaymentState
import com.galvivo.ui.repayment.source.RepaymentSource

class RepaymentItemViewAdapter(
    private val activity: Activity,
    private val dataSource: RepaymentSource,
    val listener: RepaymentListener?
) : RecyclerView.Adapter<RepaymentItemViewAdapter.RepaymentItemViewHolder>() {
    /**
     * Looks up the three views once per inflated row and wires the button click once. The holder
     * is reused across positions, so the click depends only on the current item.
     */
    inner class RepaymentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById<View>(R.id.hive_repayment_rectangle_2_item_title) as TextView
        val refundTime: TextView = itemView.findViewById<View>(R.id.hive_repayment_rectangle_2_item_refund_time) as TextView
        val button: TextView = itemView.findViewById<View>(R.id.hive_repayment_rectangle_2_item_button) as TextView

        /**
         * Stays null until the first bind. A click before then does nothing.
         */
        var item: RepaymentItem? = null

        init {
            button.setTouchEffect {
                // Reads item when the button is tapped rather than when the holder is built, so a
                // recycled holder reports the entry it shows now. Nothing happens if the listener
                // is null.
                item?.let { listener?.onRepayment(it) }
            }
        }
    }

    /**
     * Each branch sets visibility, enabled state, background, text colour and text. A recycled
     * holder therefore carries no styling from its previous position.
     */
    override fun onBindViewHolder(holder: RepaymentItemViewHolder, position: Int) {
        if (dataSource.sortedList[position].marketId == dataSource.selectedMarketId) { // 선택된 마켓
            val name: String = dataSource.sortedList[position].title
            val time: String = dataSource.sortedList[position].refundTime
            holder.title.apply {
                visibility = View.VISIBLE
                text = name
            }
            holder.refundTime.apply {
                visibility = View.VISIBLE
                text = time
            }
            when (dataSource.sortedList[position].state) {
                RepaymentState.Require -> {
                    holder.button.isEnabled = true
                    // resolveAttribute is called with resolveRefs true, so resourceId holds the
                    // drawable or colour that the current theme points the attribute at.
                    val bg = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, bg, true)
                    holder.button.background = ContextCompat.getDrawable(activity, bg.resourceId)
                    val divide = TypedValue()
                    activity.theme.resolveAttribute(R.attr.commonWhite, divide, true)
                    holder.button.setTextColor(ContextCompat.getColor(activity, divide.resourceId))
                    // The button shows two lines: the display price, then the repayment label.
                    holder.button.text = "${dataSource.sortedList[position].displayPrice}\n" + activity.getString(
                        R.string.hive_repayment_repayment
                    )
                }
                RepaymentState.Complete -> {
                    // Completed and impossible entries share the disabled background and differ
                    // only in text colour and label.
                    holder.button.isEnabled = false
                    val bg = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, bg, true)
                    holder.button.background = ContextCompat.getDrawable(activity, bg.resourceId)
                    val divide = TypedValue()
                    activity.theme.resolveAttribute(R.attr.fontPopupSub, divide, true)
                    holder.button.setTextColor(ContextCompat.getColor(activity, divide.resourceId))
                    holder.button.text = activity.getString(R.string.hive_repayment_repayment_complete)
                }
                RepaymentState.Impossible -> {
                    holder.button.isEnabled = false
                    val bg = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, bg, true)
                    holder.button.background = ContextCompat.getDrawable(activity, bg.resourceId)
                    val divide = TypedValue()
                    activity.theme.resolveAttribute(R.attr.com_galvivo_repayment_item_non_payable_product_font, divide, true)
                    holder.button.setTextColor(ContextCompat.getColor(activity, divide.resourceId))
                    holder.button.text = activity.getString(R.string.hive_repayment_non_payable_product)
                }
            }
        } else { // 선택 해제
            // The title and refund time use GONE rather than INVISIBLE, so the collapsed row does
            // not reserve their space.
            holder.title.visibility = View.GONE
            holder.refundTime.visibility = View.GONE
            holder.button.isEnabled = false
            val bg = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, bg, true)
            holder.button.background = ContextCompat.getDrawable(activity, bg.resourceId)
            val divide = TypedValue()
            activity.theme.resolveAttribute(R.attr.fontPopupMain, divide, true)
            holder.button.setTextColor(ContextCompat.getColor(activity, divide.resourceId))
            // For example, a market named A with a remaining count of 3 gives "A (3 " followed by
            // the cases string and ")".
            holder.button.text =
                dataSource.sortedList[position].marketName + " (${dataSource.getRemainCount(dataSource.sortedList[position].marketId)} ${
                    activity.getString(
                        R.string.hive_repayment_cases
                    )
                })"
        }

        // Set after styling so that the click handler in the holder acts on the entry drawn at
        // this position.
        holder.item = dataSource.sortedList[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepaymentItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.hive_repayment_rectangle_2_item, parent, false)
        return RepaymentItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Gives one row per sortedList entry, whether that row is expanded or collapsed.
        return dataSource.sortedList.size
    }
}
