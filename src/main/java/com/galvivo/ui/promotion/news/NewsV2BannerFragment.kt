/*
 * Shows one navigation menu's banners in a vertical RecyclerView and routes each tap. The
 * no-argument constructor leaves the menu and the list null, and a null list is then handed to the
 * adapter. A tapped banner is first reported to NewsV2Activity's listener, then its link is sent
 * to the scheme handler or to the host activity's addView.
 */
package com.galvivo.ui.promotion.news

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.ui.R
import com.galvivo.ui.Scheme

import java.util.ArrayList

class NewsV2BannerFragment: NewsV2Fragment {
    private var menu: Navigation.Menu? = null
    private var bannerList: ArrayList<BannerList.Banner>? = null

    constructor() :super()
    
    constructor (
        menu: Navigation.Menu,
        bannerList: ArrayList<BannerList.Banner>?
    ): this() {
        this.menu = menu
        this.bannerList = bannerList
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an attached activity there is no context, so the base class's view is returned
        // instead.
        val context = activity ?: return super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.news_banner_fragment, container, false) as ViewGroup
        val recyclerView = layout.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager //set LayoutManager to RecyclerView
        val adapter = NewsV2BannerRecyclerViewAdapter(context, bannerList)
        adapter.setOnItemClickListener(object: NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                bannerList?.let {
                    // The position comes from the adapter and is used directly as an index into
                    // bannerList.
                    val banner = it[position]
                    NewsV2Activity.buttonClickedListener?.onBanner(banner)
                    val schemeUri = Uri.parse(banner.link)
                    val schemeName = schemeUri.scheme
                    // Only the "interwork" and "intent" schemes go to the scheme handler. Any
                    // other scheme, or a link with no scheme, goes to addView, so an http link
                    // opens a view of the banner's viewType.
                    when (schemeName) {
                        "interwork", "intent" -> {
                            NewsV2Activity.schemeEventFunc(Scheme(banner.link))
                        }

                        else -> {
                            (context as NewsV2Activity).addView(banner.viewType, banner.link)
                        }
                    }
                }

            }

        })
        recyclerView.adapter = adapter

        return layout
    }

    /**
     * Back closes the whole host activity rather than popping only this fragment.
     */
    override fun onBackPressed() {
        activity?.let {
            it.finish()
        }
    }

}
