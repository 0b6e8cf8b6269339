/*
 * Schedules and cancels alarms that send a broadcast to LocalPushReceiver, and keeps each push in
 * PushResourceHandler so it can be set again or removed later. Both public register overloads turn
 * their input into plain fields and pass them to one private method. All register and unregister
 * work runs as queued tasks, one at a time and in order, on a single-threaded dispatcher. The
 * notice ID is the PendingIntent request code, which ties the stored record, its alarm and its
 * cancellation together.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object LocalMessaging {


    /**
     * Each addRegisterQueue call adds one task and launches one poll, so the number of polls
     * matches the number of tasks and no task is left in the queue.
     */
    internal val registerQueue  = ConcurrentLinkedQueue<Runnable>()

    /**
     * With exactly one thread, queued tasks never overlap, so register and unregister calls for
     * the same ID take effect in the order they were made.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    /**
     * Runs on first access to the object, on the caller's thread and outside the queue, so
     * Configuration.context must already be set by then.
     */
    init {
        loadConfig()
    }

    // Queues the task and runs the next queued task on the coroutine scope; failures are logged.
    private fun addRegisterQueue(runnable : Runnable) {
        try {
            registerQueue.offer(runnable)
        } catch (e : Throwable) {
        }
        scope.launch {
            try {
                // The catch keeps one failing task from stopping the tasks queued after it.
                registerQueue.poll()?.run()
            } catch (e: Throwable) {
                LoggerImpl.w(Push.TAG, "registerQueue task Exception : $e")
            }
        }
    }

	private fun loadConfig() {
		LoggerImpl.d(PushConfig.TAG, "loadConfig")
		val context = Configuration.context
		var intent : Intent?
		var pIntent : PendingIntent?
		val aManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

		// Uses the same intent and request code as registration, so each alarm replaces any alarm
		// still pending for that ID. For example, a push stored at wall-clock time T with a
		// trigger of 60000 is due at T + 60000; if that time has passed, AlarmManager fires it at
		// once.
		for ( t in PushResourceHandler.map.values ) {
			intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
			intent = PushResourceHandler.putIntentExtra(intent, t.getNoticeID())
			// From Android 12 (S), a PendingIntent must declare whether it is mutable.
			// FLAG_UPDATE_CURRENT writes the new extras into an existing PendingIntent with the
			// same request code.
			pIntent = PendingIntent.getBroadcast(context.applicationContext, t.getNoticeID().toInt(), intent, when {
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE}
				else -> {PendingIntent.FLAG_UPDATE_CURRENT}
			})
			// The fire time is the stored wall-clock registration time plus the stored delay in
			// milliseconds, which a reboot does not reset as it does the boot-relative base.
			aManager.set(AlarmManager.RTC_WAKEUP, t.getCurrentTime() + t.getTriggerAtTime(), pIntent)
		}
	}

    private fun registerLocalpush(noticeID: Int, title: String, msg: String, bigmsg: String, ticker: String, type: String, icon: String, sound: String, active: String, after: Long, broadcastAction: String, buckettype: Int, bucketsize: Int, bigpicture: String, icon_color: String) {
        // The caller returns at once; the record is stored and the alarm set later, on the queue
        // thread.
        addRegisterQueue(Runnable {
            LoggerImpl.d(Push.TAG, "registerLocalPush start : $noticeID")

            val context = Configuration.context

            val intent: Intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val alarmRealtime = SystemClock.elapsedRealtime()
            val alarmManager = System.currentTimeMillis()
            // `after` is in seconds, so after = 30 gives 30000 ms, counted from when this task
            // runs.
            val timeTrigger = after * 1000

            val task = PushResource(noticeID.toString(), title, msg, bigmsg, ticker, noticeID.toString(), type, icon, sound, active, context.packageName, alarmRealtime, alarmManager, timeTrigger, broadcastAction, buckettype, bucketsize, bigpicture, icon_color)

            PushResourceHandler.add(context.applicationContext, noticeID.toString(), task)

            var pIntent: PendingIntent

            val newIntent: Intent = PushResourceHandler.putIntentExtra(intent, noticeID.toString())
            pIntent = PendingIntent.getBroadcast(context.applicationContext, noticeID, newIntent, when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE}
                else -> {PendingIntent.FLAG_UPDATE_CURRENT}
            })

            val aManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // From Android 6 (M), setAndAllowWhileIdle lets the alarm fire during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                aManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmRealtime + timeTrigger, pIntent)
            }
            else {
                aManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmRealtime + timeTrigger, pIntent)
            }
        })
    }

	fun registerLocalpush(localPush: Push.LocalPush) {
		LoggerImpl.i(Push.TAG, "registerLocalPush (localPush) : $localPush")
		// Null text fields become empty strings, the same as missing keys in the JSON overload.
		registerLocalpush(localPush.noticeID, localPush.title.orEmpty(), localPush.msg.orEmpty(), localPush.bigmsg.orEmpty(), localPush.ticker.orEmpty(), localPush.type.orEmpty(), localPush.icon.orEmpty(), localPush.sound.orEmpty(), localPush.active.orEmpty(), localPush.after, localPush.broadcastAction.orEmpty(), localPush.buckettype, localPush.bucketsize, localPush.bigpicture.orEmpty(), localPush.icon_color.orEmpty())
	}

    fun registerLocalpush(jsonObj: JSONObject) {
		LoggerImpl.i(Push.TAG, "registerLocalPush (jsonPushData) : $jsonObj")
        // If noticeID is missing or cannot be read as an int, the error is logged and 1 is used,
        // so all such pushes share ID 1 and each one replaces the previous alarm.
        val noticeID : Int = try {jsonObj.getInt("noticeID")} catch (e: JSONException) {LoggerImpl.w(Push.TAG, "registerLocalPush JSONObject param Exception : $jsonObj"); LoggerImpl.w(Push.TAG, e.toString()); 1}
        val title : String = jsonObj.optString("title")
        val msg : String = jsonObj.optString("msg")
        val bigmsg : String = jsonObj.optString("bigmsg")
        val ticker : String = jsonObj.optString("ticker")
        val type : String = jsonObj.optString("type")
        val icon : String = jsonObj.optString("icon")
        val sound : String = jsonObj.optString("sound")
        val active : String = jsonObj.optString("active")
        val after : Long = jsonObj.optLong("after",0)
        val broadcastAction : String = jsonObj.optString("broadcastAction")
        val buckettype : Int = jsonObj.optInt("buckettype",0)
        // A missing `after` means 0 seconds, so the alarm is due at once.
        val bucketsize : Int = jsonObj.optInt("bucketsize",1)
        val bigpicture : String = jsonObj.optString("bigpicture")
        val icon_color  : String = jsonObj.optString("icon_color")

        registerLocalpush(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction, buckettype, bucketsize, bigpicture, icon_color)
    }

	fun unRegisterAllLocalPush() {
		LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")

		// Queued, so pushes registered just before are in the map when it is read.
		addRegisterQueue(Runnable {
			// unRegisterLocalpush only queues its removal, and that removal runs after this loop
			// ends.
			for(t in PushResourceHandler.map.values) {
				// Integer.valueOf throws NumberFormatException (logged) if a stored push ID is not
				// an integer string.
				unRegisterLocalpush(Integer.valueOf(t.getPushID()))
			}
		})
		return
	}

    fun unRegisterLocalpush(pushID:Int) {
        addRegisterQueue(Runnable {
            LoggerImpl.d(Push.TAG, "unRegisterLocalPush start : $pushID")

            val context = Configuration.context

            // No extras are needed, because PendingIntent matching ignores extras, so the
            // component and request code pushID find the alarm set at registration.
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val pIntent : PendingIntent = PendingIntent.getBroadcast(context.applicationContext, pushID, intent, when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE}
                else -> {PendingIntent.FLAG_UPDATE_CURRENT}
            })

            val aManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Deleting the record stops loadConfig from setting this alarm again on the next
            // start.
            PushResourceHandler.remove(context, pushID.toString())

            aManager.cancel(pIntent)
        })
        return
    }

	/**
	 * A null list does nothing; each ID is queued as its own task.
	 */
	fun unregisterLocalPushes(noticeIDs : ArrayList<Int>?) {
		noticeIDs?.forEach {
			unRegisterLocalpush(it)
		}
	}

}
