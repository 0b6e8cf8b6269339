/*
 * Reports concurrent-user play time by running a task every two minutes that sends the accumulated
 * play and away seconds through AnalyticsNetwork.concurrent. onStart and onStop, serialized by a
 * fair lock, start and cancel the schedule, while the scheduled task updates the same counters
 * from the single daemon executor thread. Counters carry over across stop and start, and are
 * cleared only when the current account vid, or uid when vid is null, differs from the one
 * recorded after the last successful report.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.HiveTime
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * CCU(Concurrent User) log sender
 */
object AnalyticsCCUSender {

    private val TAG = AnalyticsCCUSender::class.java.name

    // executor to run the CCU tasks
    private val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }
    private val lock = ReentrantLock(true)
    private var future: ScheduledFuture<*>? = null
    private var lastTaskTime = 0L
    private var stopTime = 0L
    private var startTime = 0L
    private var totalPlayTime = 0L
    private var playOutTime = 0L
    private val periodTime = 2 * 60 * 1000L
    internal var prevLatency = 0L
    internal var beforeVid = ""
    internal var beforeUid = ""
    private var isStarted = false

    /**
     * If the vid differs from the last reported one, away time is dropped and play time restarts
     * as the seconds since onStart, kept only if under 120.
     */
    private fun checkChangedVid() {
        HiveLifecycle.account.vid?.let {
            if (beforeVid.isNotEmpty() && it != beforeVid) {
                playOutTime = 0L
                totalPlayTime = (getCurrentTime() - startTime).div(1000L).takeIf { time ->
                    time < 2 * 60L } ?: 0L
            }
        }
    }

    private fun getCurrentTime() = HiveTime.getHiveTimeTimestamp().time

    internal fun reset() {
        lastTaskTime = 0
        stopTime = 0
        totalPlayTime = 0
        playOutTime = 0
        beforeVid = ""
        beforeUid = ""
    }

    /**
     * Calls made while already started only refresh startTime.
     */
    fun onStart() {
        try {
            lock.lock()
            LoggerImpl.d(TAG, "onStart()")
            startTime = getCurrentTime()
            if (!isStarted) {
                // Start
                isStarted = true

                if (HiveLifecycle.account.vid == null) {
                    HiveLifecycle.account.uid?.let {
                        if (beforeUid != it) {
                            reset()
                        }
                    }
                } else {
                    if (beforeVid != HiveLifecycle.account.vid) {
                        reset()
                    }
                }

                // Delay is the rest of the current period, e.g. last task at 0 and now 30 s gives
                // 90 s; a first run or an expired period gives 0.
                val diff = lastTaskTime + periodTime - getCurrentTime()
                val delayTime = if (diff < 0) 0L else diff

                // With no earlier stop, stopTime is 0, so this is the whole timestamp and the
                // branch below caps it.
                var prevStopTime = getCurrentTime() - stopTime

                if (stopTime != 0L) {
                    playOutTime += prevStopTime.div(1000L)
                }

                // check stop time more than 2 minutes
                if (prevStopTime > 2 * 60 * 1000L) {
                    // After a long break, this becomes the part of the old period that was not
                    // played, so the first task counts only play time before the stop. For
                    // example, last task at 0, stop at 50 s and restart at 300 s gives 70 000,
                    // delay 0 and 50 s of play.
                    prevStopTime = 2 * 60 * 1000L - (stopTime - lastTaskTime)
                }

                val task =  Runnable {
                    // A short break, such as stop at 50 s and restart at 80 s, gives 30 000, so
                    // the task at 120 s adds 90 s; values outside 0..120 count as 0.
                    val playTime = (2 * 60 * 1000L - prevStopTime).div(1000L).takeIf {
                        time -> time in 0..120 } ?: 0L
                    totalPlayTime += playTime
                    // Later runs of this schedule each add a full 120 s.
                    prevStopTime = 0L

                    checkChangedVid()

                    AnalyticsNetwork.concurrent(totalPlayTime, playOutTime, prevLatency, {
                        if (it.isSuccess()) {
                            // This records the identity that onStart compares against.
                            if (HiveLifecycle.account.vid == null) {
                                HiveLifecycle.account.uid?.let { uid ->
                                    beforeUid = uid
                                }
                            } else {
                                beforeVid = HiveLifecycle.account.vid!!
                            }
                            prevLatency = it.prevLatency
                        } else {
                            LoggerImpl.d(TAG, "AnalyticsNetwork.concurrent is failed. ${it.logContent}")
                        }
                    })
                    lastTaskTime = getCurrentTime()
                }

                // This cancels any earlier schedule so that only one task runs.
                future?.cancel(true)
                future = executor.scheduleAtFixedRate(task, delayTime, periodTime, TimeUnit.MILLISECONDS)
            } else {
                LoggerImpl.d(TAG, "already onStart()")
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStart() exception: ${e.message}")
        } finally {
            lock.unlock()
        }
    }

    fun onStop() {
        try {
            lock.lock()
            LoggerImpl.d(TAG, "onStop()")
            if (isStarted) {
                // Stop
                isStarted = false
                future?.cancel(true)
                stopTime = getCurrentTime()
            } else {
                LoggerImpl.d(TAG, "already onStop()")
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStop() exception: ${e.message}")
        } finally {
            lock.unlock()
        }
    }
}
