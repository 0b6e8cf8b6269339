// Stand-in for the shaded Play services advertising id client.
package shaded.google.play.services.ads.identifier

import android.content.Context
import java.util.UUID

/**
 * The advertising id of this install: a random id made on the first call and kept in the app's
 * preferences; ad tracking is not limited.
 */
object AdIdClient {
    private const val PREFERENCES = "shaded.google.play.services.ads.identifier"
    private const val KEY_ID = "advertising_id"

    class Info internal constructor(private val id: String, private val limit: Boolean) {
        fun advertisingId(): String = id

        fun limitAdTracking(): Boolean = limit
    }

    @JvmStatic
    fun getInfo(context: Context): Info {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val id = preferences.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_ID, it).apply()
        }
        return Info(id, false)
    }
}
