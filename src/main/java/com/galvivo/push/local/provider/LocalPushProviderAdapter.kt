/*
 * Keeps one swappable local push provider behind static entry points. The companion holds the
 * current provider, which starts as LocalPushProviderAndroidDefault, and each companion call
 * forwards to that provider's matching instance method. setExternalLocalPushProvider replaces it
 * for all later calls. The base instance methods do nothing, so a subclass handles only the
 * requests it overrides.
 */
package com.galvivo.push.local.provider

import com.galvivo.Push
import com.galvivo.push.PushImpl
import org.json.JSONObject

abstract class LocalPushProviderAdapter(
    providerType: PushImpl.LocalPushType,
) {
    companion object {
        /**
         * Process-wide current provider. Every companion call reads it when that call runs, so a
         * replacement takes effect from the next call on.
         */
        private var targetProvider: LocalPushProviderAdapter = LocalPushProviderAndroidDefault

        val instance: LocalPushProviderAdapter
            get() = targetProvider

        //Note : External LocalPush Provider를 Load한후, 아래 함수를 이용해서 Provider를 설정한다.
        fun setExternalLocalPushProvider(provider: LocalPushProviderAdapter) {
            // There is no check and no way back: the previous provider is dropped, and the default
            // returns only if it is passed in again.
            targetProvider = provider
        }

        fun registerLocalPush(
            localPush: Push.LocalPush?,
            listener: Push.LocalPushListener?,
        ) {
            return targetProvider.registerLocalPush(localPush, listener)
        }

        fun registerLocalPush(jsonObj: JSONObject) {
            return targetProvider.registerLocalPush(jsonObj)
        }

        open fun unregisterAllLocalPush() {
            return targetProvider.unregisterAllLocalPush()
        }

        fun unregisterLocalPush(pushID: Int) {
            return targetProvider.unregisterLocalPush(pushID)
        }

        open fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
            return targetProvider.unregisterLocalPushes(noticeIDs)
        }
    }

    /**
     * These are no-op defaults. An adapter that does not override one of them ignores that
     * request, and its listener is never called.
     */
    open fun registerLocalPush(
        localPush: Push.LocalPush?,
        listener: Push.LocalPushListener?,
    ) {}

    open fun registerLocalPush(jsonObj: JSONObject) {}

    open fun unregisterAllLocalPush() {}

    open fun unregisterLocalPush(pushID: Int) {}

    open fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {}
}
