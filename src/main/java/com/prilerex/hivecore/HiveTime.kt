/*
 * Serves a clock based on a timestamp given to setBaseTime and advanced by
 * SystemClock.elapsedRealtime, so later changes to the device clock do not shift it. Before
 * setBaseTime it falls back to the device's current time. For example, setBaseTime with 1,000,000
 * ms while elapsedRealtime is 5,000, then a read at 8,000, gives 1,003,000.
 */
package com.prilerex.hivecore

import android.os.SystemClock
import java.sql.Timestamp
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HiveTime {

    private var baseTimeInterval: Long = 0
    private var userTimestamp : Timestamp? = null

    //elapsed time since setBaseTime, based on SystemClock.elapsedRealtime
    private fun elapsedTimeFromOriginNetworkTime() : Long {
        assert(baseTimeInterval != 0L)
        return (SystemClock.elapsedRealtime() - baseTimeInterval)
    }

    //Get current milliseconds.
    private fun hiveCurrentTimestampTime() : Long {
        val changedTimeStamp = userTimestamp?.let { it.time + elapsedTimeFromOriginNetworkTime() }
        return when (changedTimeStamp) {
            null -> {
                // timeInMillis is epoch milliseconds, so the GMT zone does not change the value.
                val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
                cal.timeInMillis
            }
            else -> changedTimeStamp
        }
    }

    val isSetBaseTime : Boolean get() = baseTimeInterval != 0L

    fun getHiveTime() : Date = Date(hiveCurrentTimestampTime())

    fun getHiveTimeTimestamp() : Timestamp = Timestamp(hiveCurrentTimestampTime())

    fun setBaseTime(timestamp : Timestamp) {
        baseTimeInterval = SystemClock.elapsedRealtime()
        userTimestamp = timestamp
    }

}
