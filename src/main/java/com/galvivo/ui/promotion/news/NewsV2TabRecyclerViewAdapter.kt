/*
 * Binds one tab row per Navigation.Menu and keeps the selected position in index. A click records
 * the time, moves the selection, rebinds the old and new rows, and then reports the position to
 * the listener. Icons load by URL through Glide and are chosen by selection and by the current
 * HiveTheme.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvivo.ui.Configuration
import com.galvivo.ui.R
import org.json.JSONObject

/**
 * The news tab list: one tab per menu, the selected one drawn with its "on" icon. A tab shows the
 * new badge while its banners were updated after it was last clicked, within the navigation's
 * badge expiry.
 *
 * @property clickedTimeList last click time (epoch seconds) of each menu, keyed by menu id
 */
class NewsV2TabRecyclerViewAdapter(
    private val context: Context,
    private val menuList: ArrayList<Navigation.Menu>,
    private var index: Int,
    clickedTimeJson: JSONObject
) : RecyclerView.Adapter<NewsV2TabRecyclerViewAdapter.TabHolder>() {

    /**
     * This is a copy made by reparsing the JSON text, so puts here never reach clickedTimeJson. A
     * caller that keeps click times must read this property.
     */
    val clickedTimeList = JSONObject(clickedTimeJson.toString())
    private var itemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int = menuList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_tab_item, parent, false)
        return TabHolder(view)
    }

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        val menu = menuList[position]
        // index is not range-checked; a value outside the list selects no tab.
        val isSelected = position == index
        holder.titleTextView.text = menu.title
        holder.itemView.isSelected = isSelected

        val icon = menu.icon
        // A selected tab uses onLightDark in either theme, while an unselected one follows the
        // theme. A menu without an icon gets an empty url, which clears the image below.
        val iconUrl = when {
            icon == null -> ""
            isSelected -> icon.onLightDark
            Configuration.hiveTheme == Configuration.HiveTheme.hiveLight -> icon.offLight
            else -> icon.offDark
        }
        if (iconUrl.isBlank()) {
            // Clearing is needed because holders are recycled; a tab with no icon would otherwise
            // keep the image of an earlier row.
            holder.iconImageView.setImageDrawable(null)
        } else {
            Glide.with(context).load(iconUrl).into(holder.iconImageView)
        }

        holder.badgeView.visibility = if (isBadgeShown(menu)) View.VISIBLE else View.INVISIBLE
    }

    private fun isBadgeShown(menu: Navigation.Menu): Boolean {
        val updated = menu.lastBannerUpdated.toLong()
        if (updated <= 0) return false
        val now = System.currentTimeMillis() / 1000
        val expire = NewsV2Activity.navigation?.badgeExpireSecond ?: 0
        // Example: updated 1000 and expire 86400 allow the badge until now reaches 87400. An
        // expire of 0, or a null navigation, means no expiry.
        if (expire > 0 && now >= updated + expire) return false
        // optLong gives 0 for a menu never clicked, so any positive update shows the badge. A
        // click at 1200 hides it until updated passes 1200.
        return clickedTimeList.optLong(menu.id.toString()) < updated
    }

    inner class TabHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val iconImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_tab_item_imageView)
        internal val titleTextView: AppCompatTextView = itemView.findViewById(R.id.promotion_news_tab_item_textView)
        internal val badgeView: View = itemView.findViewById(R.id.promotion_news_tab_item_badge)

        init {
            itemView.setOnClickListener {
                val pos = absoluteAdapterPosition
                // Clicks are ignored while the holder stands for no item.
                if (pos != RecyclerView.NO_POSITION) {
                    // The click time hides the badge until the menu's banners are updated again.
                    clickedTimeList.put(menuList[pos].id.toString(), System.currentTimeMillis() / 1000)
                    val previous = index
                    index = pos
                    // Both rows are rebound: the old tab loses its selected look, and the new one
                    // loses its badge because its click time is now not older than its update.
                    // Clicking the selected tab rebinds the same row twice.
                    notifyItemChanged(previous)
                    notifyItemChanged(pos)
                    // By the time the listener runs, index already holds the new position.
                    itemClickListener?.onItemClick(itemView, pos)
                }
            }
        }
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }
}
