/*
 * Action strings of Android Wi-Fi P2P broadcasts that match the platform's WifiP2pManager values,
 * so received intent actions can be compared with them.
 */
package com.sylavik.miracast.data

object WifiP2PBroadcastActionValue {
    const val CONNECTION_STATE_CHANGED =
        "android.net.wifi.p2p.CONNECTION_STATE_CHANGE" //连接状态发生改变

    const val PEERS_CHANGED = "android.net.wifi.p2p.PEERS_CHANGED" //设备列表发生改变

    const val STATE_CHANGE = "android.net.wifi.p2p.STATE_CHANGED" //wifi可用状态发生改变

    const val THIS_DEVICE_CHANGED = "android.net.wifi.p2p.THIS_DEVICE_CHANGED" //本设备信息发生改变
}
