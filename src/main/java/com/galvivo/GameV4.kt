/*
 * Holds the game-service provider types. ProviderType fills a lookup map from each constant's
 * value string in its companion init, so getProviderType("google") returns GOOGLE and any other
 * string, including "Google", returns null.
 */
package com.galvivo

import java.io.Serializable
import java.util.HashMap

object GameV4 {

    val TAG = GameV4::class.java.simpleName

    enum class ProviderType(val value: String) : Serializable {
        GOOGLE("google");

        companion object {

            private val map: HashMap<String, ProviderType> = HashMap()

            init {
                for (t in ProviderType.values()) {
                    map[t.value] = t
                }
            }

            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }
}
