/*
 * Class and method names kept as strings so Android Wi-Fi P2P classes and their Wi-Fi Display
 * settings can be found by reflection.
 */
package com.sylavik.miracast.data

object ReflectionValue {
    const val wifiP2pManager = "android.net.wifi.p2p.WifiP2pManager"
    const val setMaxThroughput = "setMaxThroughput"
    /**
     * setWFDInfo and setWfdInfo differ only in case and are kept as separate names, because
     * reflection matches method names case-sensitively.
     */
    const val setWFDInfo = "setWFDInfo"
    const val setWfdInfo = "setWfdInfo"
    const val wifiP2pWfdInfo = "android.net.wifi.p2p.WifiP2pWfdInfo"
    const val setWfdEnabled = "setWfdEnabled"
    const val setDeviceName = "setDeviceName"
    const val setSessionAvailable = "setSessionAvailable"
    const val setControlPort = "setControlPort"
    const val setEnabled = "setEnabled"
    const val setDeviceType = "setDeviceType"
    const val wifiP2pDevice = "android.net.wifi.p2p.WifiP2pDevice"
    const val setCoupledSinkSupportAtSink = "setCoupledSinkSupportAtSink"
    const val setCoupledSinkSupportAtSource = "setCoupledSinkSupportAtSource"
}
