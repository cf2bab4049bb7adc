/*
 * A foreground service that switches on a Wi-Fi access point when it is started and switches it
 * off when it is destroyed. On Android O and later, onCreate posts a notification. onStartCommand
 * reads the ssid and password extras, using fixed defaults when either is missing, and calls
 * enableWifiAp. onDestroy calls disableWifiAp and logs whether it succeeded. Binding is not
 * supported.
 */
package com.sylavik.miracast.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.sylavik.miracast.utils.disableWifiAp
import com.sylavik.miracast.utils.enableWifiAp
import com.sylavik.miracast.utils.OPENLOG

/**
 *  To open and close the right ap side
 */
class ApService : Service() {

    companion object{
        const val CHANNEL_ID = "Airplay_01"
    }

    /**
     * These fields are assigned only in onStartCommand, and only when the intent is non-null.
     */
    private lateinit var ssid: String

    private lateinit var password: String

    override fun onCreate() {
        super.onCreate()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val server = NotificationChannel(CHANNEL_ID,
                "Wifi AP Service ",NotificationManager.IMPORTANCE_DEFAULT)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(server)

            val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Airplay")
                .setContentText("Start Airplay Service").build()

            startForeground(1, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder ?{
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which can arrive when the system restarts the service after the sticky
        // default result, leaves the access point untouched.
        intent?.let {
            OPENLOG.D("Start Ap services.")
            ssid = it.getStringExtra("ssid") ?: "example-ap"
            password = it.getStringExtra("password") ?: "PASSWORD_PLACEHOLDER"
            enableWifiAp(this,ssid,password)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        OPENLOG.D("******** onDestroy() been called *******")
        // disableWifiAp is called inside the log string, so this single line both turns off the
        // access point and reports the outcome.
        OPENLOG.E("************ Disable Ap on ApService ${if(disableWifiAp(this)) "Success!!" else "Failed"} ****** ")
    }
}
