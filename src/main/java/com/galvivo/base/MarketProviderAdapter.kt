/*
 * Defines the contract a market provider implements: setup, a service availability check and
 * advertising-ID lookup. It also keeps a process-wide registry holding at most one adapter per
 * ProviderType. Callers register an adapter with setMarketProvider and later fetch it with
 * getInstance, which returns null until that type has been registered. Registering again for the
 * same type replaces the earlier adapter.
 */
package com.galvivo.base

import android.content.Context
import java.io.Serializable

/**
 * 마켓 provider 어댑터
 */
abstract class MarketProviderAdapter(providerType: ProviderType) {

    /**
     * provider 타입
     */
    enum class ProviderType(val value: String): Serializable {
        NOT_SUPPORT("NOT_SUPPORT"),
        FACEBOOK_CLOUD("FACEBOOK_CLOUD"),
        GOOGLE_PLAY("GOOGLE_PLAY");

        companion object {
            /**
             * Filled once from values(), so getProviderType maps each exact value string to its
             * constant; any other string, including one in a different letter case, gives null.
             */
            private val map = HashMap<String, ProviderType>()

            init {
                for (type in ProviderType.values()) {
                    map[type.value] = type
                }
            }

            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    /**
     * provider 인스턴스
     */
    companion object {
        /**
         * Keyed by the type passed to setMarketProvider, not by the adapter's own constructor
         * argument.
         */
        private val providerMap = HashMap<ProviderType, MarketProviderAdapter>()

        fun getInstance(providerType: ProviderType): MarketProviderAdapter? {
            return when(providerType) {
                ProviderType.FACEBOOK_CLOUD -> providerMap[ProviderType.FACEBOOK_CLOUD]
                ProviderType.GOOGLE_PLAY -> providerMap[ProviderType.GOOGLE_PLAY]
                ProviderType.NOT_SUPPORT -> providerMap[ProviderType.NOT_SUPPORT]
                else -> null
            }
        }

        fun setMarketProvider(providerType: ProviderType, provider: MarketProviderAdapter) {
            when(providerType) {
                ProviderType.FACEBOOK_CLOUD -> providerMap[ProviderType.FACEBOOK_CLOUD] = provider
                ProviderType.GOOGLE_PLAY -> providerMap[ProviderType.GOOGLE_PLAY] = provider
                ProviderType.NOT_SUPPORT -> providerMap[ProviderType.NOT_SUPPORT] = provider
                else -> { /* none*/ }
            }
        }
    }

    /**
     * provider 서비스 초기화 함수
     */
    abstract fun installProvider(context: Context)

    /**
     * provider 서비스 지원 여부 확인
     */
    abstract fun isServicesAvailable(context: Context, show: Boolean = false): Boolean

    /**
     * 광고 id 값 조회 함수
     */
    abstract fun getAdvertisingClientInfo(context: Context, callback:(id: String?, isLimitAdTracking: Boolean) -> Unit)
}
