/*
 * Base class for objects that receive an Activity's lifecycle, result and permission callbacks,
 * each with the Activity passed in. Every hook is empty by default, so a subclass overrides only
 * those it needs.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

abstract class OnActivityLifecycle {
    /**
     * A plain mutable flag; no code in this class reads or changes it.
     */
    var isCalledFinish = false

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?){}

    open fun onStart(activity: Activity){}

    open fun onResume(activity: Activity){}

    open fun onPause(activity: Activity){}

    open fun onStop(activity: Activity){}

    open fun onRestart(activity: Activity){}

    open fun onDestroy(activity: Activity){}

    open fun onSaveInstanceState(activity: Activity, outState: Bundle){}

    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration){}

    open fun onNewIntent(activity: Activity, intent: Intent?){}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray){}

    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration){}

    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?){}

    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean){}

    /**
     * Unlike the other hooks, this one takes no Activity, and by default it returns false.
     */
    open fun onBackPressed(): Boolean = false
}
