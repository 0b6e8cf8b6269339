package com.galvivo.promotion

/**
 * Plays the video of a YouTube page link (a "videoplay" scheme outside "/youtube"), with the same
 * player, close button and "result" extra as [PromotionWebVideoActivity]. The launch extras carry
 * the video id taken from the link; the player needs no developer key.
 */
class PromotionVideoActivity : PromotionWebVideoActivity() {
    companion object {
        val UNDEFINED_RESULT = PromotionWebVideoActivity.UNDEFINED_RESULT
        val VIDEO_PLAY_FINISHED = PromotionWebVideoActivity.VIDEO_PLAY_FINISHED
        val VIDEO_PLAY_CANCELED = PromotionWebVideoActivity.VIDEO_PLAY_CANCELED
        val UNABLE_TO_PLAY = PromotionWebVideoActivity.UNABLE_TO_PLAY
    }
}
