/*
 * Bound Android service that hosts the Wi-Fi Display sink. onCreate turns Wi-Fi on if needed, then
 * builds the WFDSinkImpl and the binder stub, and finally registers a receiver that feeds four
 * Wi-Fi P2P broadcasts into the sink. Bound clients get the stub, whose registerCallback travels
 * through the service into WFDSinkImpl. onDestroy unregisters the receiver and deinitializes the
 * sink. It switches Wi-Fi off only when the service was the one that switched it on.
 */
package com.sylavik.miracast.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.IBinder
import android.util.Log
import com.sylavik.miracast.ICallBack
import com.sylavik.miracast.ICommonInterface
import com.sylavik.miracast.impl.WFDSinkImpl
import com.sylavik.miracast.receivers.WifiDirectBroadcastReceiver

class WFDSinkService : Service() {
    private lateinit var wfdSinkImpl: WFDSinkImpl
    private lateinit var mCommonInterfaceImplement: CommonInterfaceImplement
    /**
     * The system service is looked up once, on first use, which is the initWifi call at the start
     * of onCreate.
     */
    private val wifiManager: WifiManager by lazy { applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    /**
     * True when Wi-Fi was already on at creation, in which case onDestroy leaves it on.
     */
    private var isWifiDefaultOpen: Boolean = false
    private var mReceiver: WifiDirectBroadcastReceiver? = null
    /**
     * This is a getter, so each access builds a new list. These four P2P actions are the ones the
     * receiver is registered for.
     */
    private val actionList: List<String>
        get() = listOf(
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION,
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION,
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION,
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)

    /**
     * Binder stub returned from onBind. It keeps a reference to the service and forwards
     * registerCallback into the service's private method.
     */
    class CommonInterfaceImplement(val wfdSinkService: WFDSinkService) : ICommonInterface.Stub() {
        override fun registerCallback(iCallBack: ICallBack?) {
            wfdSinkService.registerCallback(iCallBack)
        }
    }

    override fun onCreate() {
        Log.e(TAG, "**************** WFD Service onCreate ************")
        initWifi()
        // This must run before registerBroadcastReceiver, which hands the lateinit wfdSinkImpl to
        // the receiver and would throw if it were not yet set. onBind likewise relies on the stub
        // created here.
        initInjection()
        registerBroadcastReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "**************** WFD Service onStartCommand ************")
        // Not sticky, so if the process is killed the system does not restart the service on its
        // own.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.e(TAG, "**************** WFD Service onDestroy ************")
        super.onDestroy()
        unRegisterBroadcastReceiver()
        wfdSinkImpl.deInitialize()
        if (!isWifiDefaultOpen) {
            closeWifi()
        }
    }

    private fun initWifi() {
        if (!wifiManager.isWifiEnabled) {
            Log.e(TAG, "Wifi is off, turning it on now.")
            wifiManager.isWifiEnabled = true
        } else {
            isWifiDefaultOpen = true
        }
    }

    private fun initInjection() {
        wfdSinkImpl = WFDSinkImpl(this)
        mCommonInterfaceImplement = CommonInterfaceImplement(this)
    }

    private fun closeWifi() {
        wifiManager.isWifiEnabled = false
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.e(TAG, "**************** WFD Service onBind ************ ")
        return mCommonInterfaceImplement
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.e(TAG, "**************** WFD Service onUnbind ************ ")
        return super.onUnbind(intent)
    }

    private fun registerCallback(iCallBack: ICallBack?) {
        Log.e(TAG, " ****** Injection iCallback from activity to wfdsinkImpl **** ")
        wfdSinkImpl.registerCallback(iCallBack)
    }

    private fun registerBroadcastReceiver() {
        Log.e(TAG, "Register broadcast")

        mReceiver = WifiDirectBroadcastReceiver(wfdSinkImpl)
        val intentFilter = IntentFilter()
        actionList.forEach {
            intentFilter.addAction(it)
        }
        registerReceiver(mReceiver, intentFilter)

    }

    private fun unRegisterBroadcastReceiver() {
        Log.e(TAG, "Unregister broadcast receiver")
        // Unregistering is skipped when no receiver was created.
        mReceiver?.let {
            unregisterReceiver(it)
        }
    }

    companion object {
        const val TAG = "WFDSinkService"
    }
}
