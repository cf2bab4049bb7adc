/*
 * Base activity that exits the whole app when a home signal arrives, and that works around fixed
 * orientations for translucent or floating activities on Android 8.0. While the activity is
 * resumed, an inner receiver listens for system-dialog close broadcasts and a panel event
 * broadcast and latches a flag. onPause reads the flag, unregisters the receiver and calls
 * StartApp.exit() if the flag is set. onKeyDown exits on home keys directly. Subclasses also get a
 * non-cancelable progress dialog to show and hide.
 */
package com.sylavik.miracast.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import com.sylavik.miracast.StartApp

private const val TAG = "CommonActivity"

open class CommonActivity : Activity() {
    /**
     * 监听Home的Receiver
     */
    private var innerReceiver: InnerRecevier? = null
    private var pd: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The workaround applies only on API 26 exactly, and only when the reflective check below
        // succeeds. It runs before super.onCreate so the cleared orientation is already in place
        // when the base class starts.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating) {
            // On Oreo, clear the fixed orientation of translucent or floating activities
            val result = fixOrientation()
            Log.i(TAG, "onCreate fixOrientation when Oreo, result = $result")
        }
        super.onCreate(savedInstanceState)
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating) {
            // On Oreo, translucent or floating activities skip orientation requests
            Log.i(TAG, "avoid calling setRequestedOrientation when Oreo.");
        } else {
            super.setRequestedOrientation(requestedOrientation)
        }
    }

    override fun onResume() {
        Log.i(TAG, "onResume is called.")
        super.onResume()
        val receiverFilter = IntentFilter()
        receiverFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        receiverFilter.addAction("com.jamdeo.tv.policy.PANEL_EVENT")

        // onPause nulls this field, so each resume normally creates a fresh receiver with its flag
        // cleared.
        if (innerReceiver == null) {
            Log.i(TAG, "create InnerRecevier.")
            innerReceiver = InnerRecevier()
        }

        Log.i(TAG, "registerReceiver.")
        registerReceiver(innerReceiver, receiverFilter)
    }

    override fun onPause() {
        Log.i(TAG, "onPause is called.")
        super.onPause()
        if (innerReceiver != null) {
            // The flag is read before unregistering because the receiver is dropped right after. A
            // set flag means a home signal arrived while this activity was in front.
            val isHomeSelected = innerReceiver!!.homeFlag
            Log.i(TAG, "unregisterReceiver.")
            unregisterReceiver(innerReceiver)
            innerReceiver = null
            if (isHomeSelected == true) {
                Log.e(TAG, "onPause and HomeFlag is true")
                (application as StartApp).exit()
            }
        }
    }

    /**
     * The receiver only ever sets HomeFlag to true, so a new instance is needed to clear it.
     */
    class InnerRecevier : BroadcastReceiver() {
        val SYSTEM_DIALOG_REASON_KEY = "reason"
        val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
        /** 是否要finish相关Activity  */
        private var HomeFlag = false
        val homeFlag: Boolean?
            get() = HomeFlag

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.e(TAG, "recv action:$action")
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
                val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                if (reason != null) {
                    Log.e(TAG, "recv reason: $reason")
                    if (reason == SYSTEM_DIALOG_REASON_HOME_KEY) {
                        Log.e(TAG, "recv HOME key")
                        HomeFlag = true
                    }
                }
            } else if ("com.jamdeo.tv.policy.PANEL_EVENT" == action) {
                val mBundle = intent.extras!!
                if (!mBundle.isEmpty) {
                    Log.e(TAG, "extras: $mBundle")
                    // Bundle.getInt returns 0 when the key is missing, so only an explicit value
                    // of 1 sets the flag.
                    val id = mBundle.getInt("panel_id_mask")
                    Log.e(TAG, "panel_id_mask: $id")
                    if (id == 1) {
                        Log.e(TAG, "recv id 1")
                        HomeFlag = true
                    }
                }
            }
        }
    }


    /**
     * 按下Home键时退出应用
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Exits on KEYCODE_HOME or on the raw key code 142, then still passes the event on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == 142) {
            Log.e(TAG, "recv KEYCODE_HOME")
            (application as StartApp).exit()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Uses reflection to read the platform's internal Window styleable array and to call the
     * hidden ActivityInfo.isTranslucentOrFloating on this activity's styled attributes. Any
     * failure is printed and yields false, which turns the Oreo workaround off.
     */
    private val isTranslucentOrFloating: Boolean
        get() {
            var result = false
            try {
                val styleableRes = Class.forName("com.android.internal.R\$styleable")
                        .getField("Window").get(null) as IntArray
                val ta = obtainStyledAttributes(styleableRes)
                val m = ActivityInfo::class.java.getMethod("isTranslucentOrFloating",
                        TypedArray::class.java)
                m.isAccessible = true
                result = m.invoke(null, ta) as Boolean
                ta.recycle()
                m.isAccessible = false
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return result
        }

    /**
     * Uses reflection to overwrite screenOrientation in the activity's private mActivityInfo with
     * SCREEN_ORIENTATION_UNSPECIFIED. Returns true on success and false if any step throws.
     */
    private fun fixOrientation(): Boolean {
        try {
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.isAccessible = true
            val o = field.get(this) as ActivityInfo
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            field.isAccessible = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    open fun showStartDialog() {
        // The dialog is indeterminate and not cancelable, so it stays until hideStartDialog
        // cancels the instance kept in pd.
        pd = ProgressDialog.show(this, "Please wait",
                "Preparing to cast screen...", true, false)
    }

    open fun hideStartDialog() {
        // Does nothing when no dialog is shown, and clearing pd makes repeated calls harmless.
        if (pd != null) {
            pd!!.cancel()
            pd = null
        }
    }
}
