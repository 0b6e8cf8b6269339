/*
 * Glide request listener for preloading one banner's image. A failed load is only logged. A
 * successful load records the banner's image URL in NewsV2Activity.downloadBannerList under the
 * banner's pid.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.promotion.news.BannerList.Banner
import com.galvivo.ui.promotion.news.NewsV2Activity

class BannerImageListener(private val banner: Banner): RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        LoggerImpl.w(Promotion.TAG, "[preLoadImageBannerList] onLoadFailed(url: ${banner.image})\nGlideException: $e")
        // Returning false leaves Glide's default failure handling in place, so the error still
        // reaches the target.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        LoggerImpl.d(Promotion.TAG, "[preLoadImageBannerList] onResourceReady(url: ${banner.image})")
        NewsV2Activity.downloadBannerList.put(banner.pid, banner.image)
        // False here as well, so Glide still delivers the drawable to its target after the URL is
        // recorded.
        return false
    }

}
