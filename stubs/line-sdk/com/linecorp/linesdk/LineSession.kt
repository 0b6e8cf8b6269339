// Stand-in for the LINE SDK's stored login of each channel, kept for the process.
package com.linecorp.linesdk

internal object LineSession {
    class Entry(val credential: LineCredential, val profile: LineProfile)

    private val entries = HashMap<String, Entry>()

    fun get(channelId: String): Entry? = synchronized(entries) { entries[channelId] }

    fun put(channelId: String, entry: Entry) {
        synchronized(entries) { entries[channelId] = entry }
    }

    fun remove(channelId: String) {
        synchronized(entries) { entries.remove(channelId) }
    }
}
