/*
 * Glide request listener for loading an image into the disk cache. It only logs the outcome for
 * the given URL and keeps no other state.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

class ImageDiskCacheListener(private val url: String) : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        LoggerImpl.w(Promotion.TAG, "[loadImageOnDiskCache] onLoadFailed(url: $url)\nGlideException: $e")
        // False leaves Glide's normal failure handling in place; the listener observes the event
        // but never consumes it.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        LoggerImpl.d(Promotion.TAG, "[loadImageOnDiskCache] onResourceReady(url: $url)")
        // False here too, so the loaded resource is still delivered to the target.
        return false
    }
}
