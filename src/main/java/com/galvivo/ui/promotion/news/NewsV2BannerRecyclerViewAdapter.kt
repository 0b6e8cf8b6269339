/*
 * Shows a list of banners followed by one footer row with a refresh button. Binding a banner
 * checks whether its pid is in NewsV2Activity.downloadBannerList. If it is, the image is loaded
 * with Glide and the row height is scaled from the bitmap's aspect ratio and parentWidth. If it is
 * not, the row collapses to zero height and its position goes into notDownloadIndex. The footer is
 * visible only while that list has entries, and its button re-requests those images, records each
 * success in downloadBannerList and rebinds the row.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.Util

/**
 * When mItemList is null the adapter has no rows at all. Banner rows use their list index as
 * position, and the footer takes the position equal to the list size.
 */
class NewsV2BannerRecyclerViewAdapter(private val activity: Activity, private val mItemList: ArrayList<BannerList.Banner>?) :
    RecyclerView.Adapter<ViewHolder>() {

    private val TYPE_FOOTER = 1
    private var TYPE_ITEM = 0

    private var itemClickListener: OnItemClickListener? = null
    /**
     * Positions of banners collapsed during binding because their pid was not yet downloaded. The
     * footer reads it for visibility, and the refresh action retries these positions and then
     * clears the list. A row bound more than once can add its position again.
     */
    private var notDownloadIndex = ArrayList<Int>()

    /**
     * Set from the RecyclerView's width in onCreateViewHolder, and zero until the first holder is
     * created. A zero value gives banner rows a height of 0.
     */
    var parentWidth = 0

    /**
     * One extra row for the footer, so 3 banners give 4 rows, with the footer at position 3.
     */
    override fun getItemCount(): Int {
        mItemList?.let {
            return it.size + 1
        }
        return 0
    }

    /**
     * With 3 banners, positions 0 to 2 are items and position 3 is the footer. A null list falls
     * back to TYPE_ITEM, although getItemCount then reports no rows.
     */
    override fun getItemViewType(position: Int): Int {
        return mItemList?.let {
            if (position == it.size) TYPE_FOOTER else TYPE_ITEM
        } ?: TYPE_ITEM
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val screenSize = Util.getScreenSize(activity)
            val itemHolder = holder
            val params = itemHolder.layout.layoutParams as ViewGroup.MarginLayoutParams
            // Only the first row gets a top margin, a fraction of screen height. Other rows are
            // reset to zero because recycled holders keep their old margins.
            if (position == 0) {
                val bannerItem_marginTop_percent =
                    Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
                params.setMargins(0, (screenSize.y * bannerItem_marginTop_percent).toInt(), 0, 0)
            } else {
                params.setMargins(0, 0, 0, 0)
            }

            mItemList?.let {
                // A pid present in downloadBannerList is what lets a row be drawn; otherwise it is
                // collapsed below.
                if (NewsV2Activity.downloadBannerList.containsKey(it[position].pid)) {
                    itemHolder.layout.visibility = View.VISIBLE
                    if (!it[position].image.isNullOrBlank()) {
                        Glide.with(activity)
                            .asBitmap()
                            .load(it[position].image)
                            .override(Target.SIZE_ORIGINAL)
                            .listener(object : RequestListener<Bitmap> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Bitmap?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    Logger.d("[NewsV2BannerRecyclerViewAdapter] onResourceReady() height: ${resource?.height}, width: ${resource?.width}")
                                    // Height follows the bitmap's aspect ratio at the parent's
                                    // width. For example, a 1200×600 bitmap with parentWidth 1080
                                    // gives 600/1200 × 1080 = 540. A null resource gives 0/0,
                                    // which is NaN, and toInt turns that into 0.
                                    val imgHeightLimit =
                                        ((resource?.height ?: 0).toFloat() / (resource?.width ?: 0).toFloat()) * parentWidth
                                    // Changes the holder layout's own params object in place,
                                    // after the image has arrived.
                                    params.height = imgHeightLimit.toInt()
                                    // Returning false lets Glide go on and put the bitmap into
                                    // itemImageView.
                                    return false
                                }
                            })
                            .into(itemHolder.itemImageView)
                    }
                    // The gift icon appears only when the pid is in giftPidList and navigation has
                    // a non-blank icon URL. When giftPidList is null, the icon's visibility is
                    // left as the recycled holder had it.
                    NewsV2Activity.giftPidList?.let { giftPidList ->
                        if (giftPidList.contains(it[position].pid)) {
                            NewsV2Activity.navigation?.let { nav ->
                                if (!nav.giftBoxIconUrl.isNullOrBlank()) {
                                    itemHolder.giftImageView.visibility = View.VISIBLE
                                    Glide.with(activity)
                                        .load(nav.giftBoxIconUrl)
                                        .into(itemHolder.giftImageView)
                                }
                            }
                        } else {
                            // INVISIBLE hides the icon but keeps its space in the layout.
                            itemHolder.giftImageView.visibility = View.INVISIBLE
                        }
                    }
                } else {
                    notDownloadIndex.add(position)
                    // A zero height collapses the row until its image is recorded as downloaded
                    // and the row is bound again.
                    params.height = 0
                }
            }
        } else if (holder is FooterHolder) {
            val screenSize = Util.getScreenSize(activity)
            val footerHolder = holder
            val params = footerHolder.layout.layoutParams as ViewGroup.MarginLayoutParams
            val promotion_news_banner_footer_item_height_percent =
                Util.getFloat(activity, "promotion_news_banner_footer_item_height_percent")
            // The footer height is a fraction of screen height. Its bottom margin reuses the item
            // top-margin fraction, so the list ends with the same gap it starts with.
            params.height = (screenSize.y * promotion_news_banner_footer_item_height_percent).toInt()
            val bannerItem_marginTop_percent =
                Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
            params.setMargins(0, 0, 0, (screenSize.y * bannerItem_marginTop_percent).toInt())

            for (entry in NewsV2Activity.bannerLists) {
                entry.value.bannerList.size
            }

            // The footer shows only when at least one bound banner was collapsed. It depends on
            // the item rows having been bound before this footer bind.
            footerHolder.layout.visibility = if (notDownloadIndex.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

            footerHolder.refreshButton.setOnClickListener {
                // Darkens the button with black at alpha 102 of 255 (40%) as press feedback for
                // the 100 ms before the retry runs.
                footerHolder.refreshButton.setColorFilter(Color.argb(102, 0, 0, 0), PorterDuff.Mode.DARKEN)

                Handler(Looper.getMainLooper()).postDelayed({
                    footerHolder.refreshButton.clearColorFilter()

                    // retry the banners whose images have not been downloaded yet
                    for (index in notDownloadIndex) {
                        // Skipping both memory and disk cache forces a fresh fetch. submit() loads
                        // without a view target, so only the listener acts on the result.
                        mItemList?.let { itemList ->
                            Glide.with(activity)
                                .load(itemList[index].image)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        Logger.w(
                                            "[NewsV2BannerRecyclerViewAdapter] load(${itemList[index].image}) " +
                                                    "onLoadFailed()\nGlideException: $e"
                                        )
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        Logger.d(
                                            "[NewsV2BannerRecyclerViewAdapter] load(${itemList[index].image}) " +
                                                    "onResourceReady()\n"
                                        )
                                        // Recording the pid is what makes binds draw this banner
                                        // instead of collapsing it; its row is bound again now.
                                        NewsV2Activity.downloadBannerList.put(
                                            itemList[index].pid,
                                            itemList[index].image
                                        )
                                        // Glide listeners for submitted loads may not run on the
                                        // main thread, so the adapter notification is posted to
                                        // the UI thread.
                                        activity.runOnUiThread { notifyItemChanged(index) }
                                        return false
                                    }
                                })
                                .submit()
                        }
                    }
                    // This runs right after the loads are submitted, not after they finish.
                    // Banners still loading collapse again until their load rebinds them.
                    notDownloadIndex.clear()
                    // Rebinds every row right away. Banners not yet recorded collapse again and
                    // re-add their positions, which keeps the footer visible.
                    notifyDataSetChanged()
                }, 100)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Captures the parent width on every holder creation, and image height scaling depends on
        // it.
        parentWidth = parent.width
        return if (viewType == TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_item, parent, false)
            ItemHolder(view)
        } else {
            val footer = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_footer_item, parent, false)
            FooterHolder(footer)
        }
    }

    inner class ItemHolder(itemView: View) : ViewHolder(itemView) {

        internal val layout: ConstraintLayout = itemView.findViewById(R.id.bannerItem_layout)
        internal val itemImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_imageView)
        internal val giftImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_gift_imageView)

        init {
            itemView.setOnClickListener {
                // NO_POSITION means the holder is not bound to a current adapter position, for
                // example during a pending update, so the click is ignored.
                val pos = absoluteAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {

                    // The same 40% black darkening gives press feedback before the click is
                    // delivered.
                    itemImageView.setColorFilter(Color.argb(102, 0, 0, 0), PorterDuff.Mode.DARKEN)

                    Handler(Looper.getMainLooper()).postDelayed({
                        itemImageView.clearColorFilter()

                        // pos was captured at click time, so the listener gets the position from
                        // before the 100 ms delay.
                        itemClickListener?.let {
                            itemClickListener?.onItemClick(itemView, pos)
                        }
                    }, 100)
                }
            }
        }
    }

    inner class FooterHolder(footer: View) : ViewHolder(footer) {

        internal val layout: ConstraintLayout = footer.findViewById(R.id.footerItem_layout)
        internal val refreshButton: AppCompatImageView = footer.findViewById(R.id.refreshButton)
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }
}
