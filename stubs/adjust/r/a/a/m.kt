// Stand-in for the Adjust SDK's AdjustReferrerReceiver (com.adjust.sdk, shrunk to r.a.a.m), not served by Maven Central.
package r.a.a

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Keeps the referrer of an INSTALL_REFERRER broadcast as a session parameter. */
class m : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra("referrer")?.let { e.a("referrer", it) }
    }
}
