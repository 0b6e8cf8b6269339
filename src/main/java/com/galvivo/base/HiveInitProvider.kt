/*
 * Runs SDK start-up on creation. After the base initialisation it records the SDK version and
 * registers HiveSdkLifecycle for both activity and standalone lifecycle events. When a context is
 * present, it also fetches the install referrer if none is stored yet. That lookup runs in a
 * main-dispatcher coroutine, so onCreate returns before the referrer callback fires.
 */
package com.galvivo.base

import android.os.Build
import android.util.Log
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import r.d.a.d.g.a

class HiveInitProvider : HiveCoreInitProvider() {

    private val TAG = HiveInitProvider::class.java.simpleName

    override fun onCreate(): Boolean {
        super.onCreate()
        Configuration.sdkVersion = "4.16.0.3"

        // activity lifecycle
        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)

        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)

        context?.let{
            Log.i(TAG, "$TAG  initialization successful")

            // Runs only below API 21, and any exception is swallowed so start-up carries on.
            try {
                //Android 5.0 미만 대응
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    a.a(it)
                }
            } catch (e:java.lang.Exception) {
                //none
            }

            
            //Attribution
            Property.INSTANCE.getValue("auth.referrer")?.let { Log.d(TAG, "Already have referrer.") } ?: run {
                Log.d(TAG, "No referrer yet. Call playServiceReferrerStart()")
                // Only a non-blank referrer is kept. It is saved with both sent flags set to
                // false, and writeProperties is called after all three values are set.
                CoroutineScope(Dispatchers.Main).launch {
                    AnalyticsReferrerSender.playServiceReferrerStart(it) { referrer ->
                        if (!referrer.isNullOrBlank()) {
                            Log.d(TAG, "Save referrer.")
                            Property.INSTANCE.setValue("auth.referrer", referrer)
                            Property.INSTANCE.setValue("auth.is_sent_referrer", false.toString())
                            Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", false.toString())
                            Property.INSTANCE.writeProperties()
                        }
                    }
                }
            }
        }

        // Returns false on every path, whatever happened above.
        return false
    }
}
