/*
 * Holds the Property key names for promotion state, each under the "promotion." prefix. A value
 * stored under an old name cannot be read through a renamed key.
 */
package com.galvivo.promotion

/**
 * The names under which the promotion state is kept in Property.
 */
object PromotionKeys {
    const val DOWNLOAD_INFO_VERSION = "promotion.download_info_version"
    const val IS_COMPANION_SENDED = "promotion.is_companion_sended"
    const val NEWS_MENU_CLICKED_TIME = "promotion.news_menu_clicked_time"
    const val OFFERWALL_STATE = "promotion.offerwall_state"
    const val TIME_REQUESTED_CUSTOMBOARD = "promotion.time_requested_customboard"
    const val TIME_REQUESTED_CUSTOMVIEW = "promotion.time_requested_customview"
    const val TIME_REQUESTED_NEWS = "promotion.time_requested_news"
    const val TIME_REQUESTED_NOTICE = "promotion.time_requested_notice"
    const val VIDEO_PROMOTION_PID = "promotion.video_promotion_pid"
    const val VIDEO_PROMOTION_START_AT = "promotion.video_promotion_start_at"
}
