/*
 * Turns Wi-Fi P2P broadcasts into calls on one WFDSinkImpl. An enabled state starts the sink and
 * then peer discovery. Peer list and group changes are passed on as their intent extras. This
 * device's own P2P address is stored on the sink.
 */
package com.sylavik.miracast.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import com.sylavik.miracast.data.WifiP2PBroadcastActionValue
import com.sylavik.miracast.impl.WFDSinkImpl

/**
 * Hands the Wi-Fi P2P broadcasts to the sink: P2P on starts it and its peer discovery, a
 * connection change may start a session, and this device's address is kept.
 */
class WifiDirectBroadcastReceiver(private val wfdSinkImpl: WFDSinkImpl) : BroadcastReceiver() {

    /**
     * Called on the main thread for each registered action; other actions fall through the when
     * and are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.e(TAG, "recv action: ${intent.action}")
        when (intent.action) {
            WifiP2PBroadcastActionValue.STATE_CHANGE -> {
                // A missing extra yields -1, which is treated as disabled.
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                // The flag is rewritten on every state broadcast, so P2P being turned off clears
                // it.
                wfdSinkImpl.mIsWiFiDirectEnabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                if (wfdSinkImpl.mIsWiFiDirectEnabled) {
                    // The sink is initialized before discovery is requested.
                    wfdSinkImpl.initialize()
                    wfdSinkImpl.tryDiscoverPeers()
                }
            }
            WifiP2PBroadcastActionValue.PEERS_CHANGED -> {
                // The list is passed as-is, null when the extra is missing.
                wfdSinkImpl.onPeersAvailable(
                    intent.getParcelableExtra<WifiP2pDeviceList>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST))
            }
            WifiP2PBroadcastActionValue.CONNECTION_STATE_CHANGED -> {
                // The group is passed as-is, null when the extra is missing; the sink decides
                // whether a session starts.
                wfdSinkImpl.invokeSink(
                    intent.getParcelableExtra<WifiP2pGroup>(WifiP2pManager.EXTRA_WIFI_P2P_GROUP))
            }
            WifiP2PBroadcastActionValue.THIS_DEVICE_CHANGED -> {
                // A broadcast without a device extra changes nothing.
                intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)?.let {
                    wfdSinkImpl.p2pMacAddress = it.deviceAddress
                    Log.e(TAG, "this device: ${it.deviceAddress}")
                }
            }
        }
    }

    companion object {
        const val TAG = "WifiDirectReceiver"
    }
}
