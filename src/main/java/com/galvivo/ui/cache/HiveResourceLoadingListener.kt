package com.galvivo.ui.cache

/**
 * Result of a HiveResourceLoader request, posted on the request's handler.
 */
interface HiveResourceLoadingListener {
    fun onLoadingComplete(url: String, content: ByteArray)

    fun onLoadingFailed(url: String, message: String?)
}
