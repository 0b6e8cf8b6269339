package com.galvivo.promotion

import com.galvivo.ui.Scheme

/**
 * 프로모션 기본 스키마 핸들러 invoke함수
 *
 * @return 프로모션 기본 스키마 처리 시 true를 반환한다.
 */
object SchemeEventFunction : (Scheme) -> Boolean by { scheme ->
    PromotionImpl.processPromotionScheme(scheme)
}
