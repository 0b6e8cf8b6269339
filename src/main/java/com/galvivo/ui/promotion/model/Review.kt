package com.galvivo.ui.promotion.model

/**
 * Every field is required and non-null.
 */
data class Review(
    // 리뷰타이틀
    var title: String,
    // 리뷰요청문구
    var msg: String,
    // 리뷰수락버튼명
    var ok: String,
    // 리뷰거절버튼명
    var no: String,
    // 다음에버튼명
    var next: String,
    // 리뷰요청URL
    var url: String
)
