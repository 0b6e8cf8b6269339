package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import com.galvivo.Configuration
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The registered local pushes by push id, kept in shared preferences so they survive a restart
 * and their alarms can be set again.
 */
object PushResourceHandler {
    private const val PREFS = "hive_local_push_resources"

    val map: MutableMap<String, PushResource> = ConcurrentHashMap<String, PushResource>().apply {
        Configuration.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.forEach { (id, value) ->
            try {
                put(id, PushResource.fromJSON(JSONObject(value as String)))
            } catch (e: Exception) {
            }
        }
    }

    fun add(context: Context, pushID: String, resource: PushResource) {
        map[pushID] = resource
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(pushID, resource.toJSON().toString()).apply()
    }

    fun remove(context: Context, pushID: String) {
        map.remove(pushID)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(pushID).apply()
    }

    /**
     * Puts the stored push's fields into the intent as string extras. An unknown id adds only the
     * id.
     */
    fun putIntentExtra(intent: Intent, pushID: String): Intent {
        intent.putExtra("pushID", pushID)
        map[pushID]?.toJSON()?.let { json ->
            json.keys().forEach { key -> intent.putExtra(key, json.optString(key)) }
        }
        return intent
    }
}
