/*
 * Top-level entry point that only calls requestPromotionDownloadInfo and returns nothing.
 */
package com.galvivo.authv4

internal fun runPromotionDownloadInfoRequest() {
    AuthV4Impl.requestPromotionDownloadInfo()
}
