package com.galvivo.promotion

import com.galvivo.ui.promotion.PromotionView

/**
 * 프로모션 POST 데이터 생성 함수
 *
 * @return webViewInfo 데이터를 이용하여 POST 데이터를 생성한다.
 */
object GeneratePostDataFunction : (PromotionView.WebViewInfo, String) -> String by { webViewInfo, oauth ->
    PromotionImpl.generatePromotionViewPostData(webViewInfo, oauth)
}
