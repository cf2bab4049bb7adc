/*
 * Drives an Android Wi-Fi Display (Miracast) sink over Wi-Fi P2P. initialize opens the P2P
 * channel, may rename the device, and advertises sink capabilities through reflective calls; most
 * later P2P calls do nothing while the channel is null, so initialize must run first. When a group
 * forms, invokeSink(group) picks a path from this device's role. As group owner it polls the ARP
 * table for each client with a timer task; as client it asks for connection info and targets the
 * owner's address. invokeSink(ip, port) then starts a local RTSPServer and RTSPClient on a shared
 * RTP port and opens the player, with mState gating new sessions and deInitialize tearing
 * everything down.
 */
package com.sylavik.miracast.impl

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.widget.Toast

import com.sylavik.miracast.ICallBack
import com.sylavik.miracast.data.ConnectionState
import com.sylavik.miracast.data.DataViewFactory
import com.sylavik.miracast.data.DefaultPort
import com.sylavik.miracast.data.RTSPServerRequestMethod
import com.sylavik.miracast.rtsp.RTSPClient
import com.sylavik.miracast.rtsp.RTSPServer
import com.sylavik.miracast.services.ArpTableObservationTask
import com.sylavik.miracast.ui.MPlayerActivity
import com.sylavik.miracast.utils.createRandomPort
import com.sylavik.miracast.utils.getRoomName

import java.io.IOException
import java.util.Timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WFDSinkImpl(
    val context : Context
) {
    companion object {
        const val TAG = "wfdsinkImpl"
        const val WIFI_P2P = "wifip2p"

        /**
         * DEVICE_TYPE_SINK and MAX_THROUGHPUT are written into the reflective WFD info by
         * registerWFDDeviceInfo; WIFI_P2P is the service name passed to getSystemService.
         */
        const val DEVICE_TYPE_SINK = 0x1
        const val OPERATION_CHANNELS = 1
        const val MAX_THROUGHPUT = 50
    }

    /**
     * Set only through registerCallback; onMessage dereferences it with !!, so a BUFFER_EMPTY
     * arriving before registration throws.
     */
    private var iCallBack: ICallBack? = null

    private var sinkDeviceName : String? = null

    private var mChannel: WifiP2pManager.Channel? = null

    /**
     * Assigned only in the group-owner branch of invokeSink(group), and read by
     * connectToGOFromSource, which must therefore run after that assignment.
     */
    lateinit var mArpTableObservationTimer: Timer

    var mIsWiFiDirectEnabled = false

    /**
     * Moves IDLE to CONNECTING to CONNECTED, or to STOPPING on deInitialize; within this class
     * only the failure paths of invokeSink(ip, port) set it back to IDLE, and invokeSink(group)
     * proceeds only from IDLE.
     */
    var mState = ConnectionState.STATE_IDLE

    /**
     * "wifip2p" is the value of Context.WIFI_P2P_SERVICE, so the cast to WifiP2pManager holds; the
     * lookup happens on first use.
     */
    private val mWifiP2pManager by lazy {
        context.getSystemService(WIFI_P2P) as WifiP2pManager
    }

    var p2pMacAddress : String ?= null
    /**
     * Uses -1 as "not chosen"; it is passed as the source port to invokeSink(ip, port), which
     * rejects -1.
     */
    var mP2pControlPort : Int = 0

    /**
     * Bound to the main looper so the periodic discovery reruns always execute on the main thread.
     */
    private val mHandle by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * rtpPort is drawn fresh for each session by createRandomPort, while rtspPort is always the
     * default RTSP port.
     */
    private var rtpPort = 0
    private var rtspPort = 0

    private var rtspClient: RTSPClient? = null
    private var rtspServer: RTSPServer? = null

    /**
     * mDiscoveringPeers is true from tryDiscoverPeers until stopDiscoverPeers; mArpRetryCount is
     * reset to 0 each time an ARP lookup is scheduled.
     */
    var mDiscoveringPeers = false
    var mArpRetryCount = 0

    /**
     * When true, initialize leaves the current P2P device name untouched.
     */
    var isStartSylaVik = false


    /**
     * One shared listener for every RTSPServer this class creates: errors are only logged, and a
     * BUFFER_EMPTY message is reported to the registered callback as a lost connection.
     */
    private val rtspCallback by lazy {
        object : RTSPServer.CallbackListener {
            override fun onError(rtspServer: RTSPServer, exception: Exception, errorType: Int) {
                when (errorType) {
                    RTSPServerRequestMethod.PROCESS_REQUEST_ERROR -> {
                        Log.e(TAG,"Rtsp Server PROCESS request got Error!")
                    }
                    RTSPServerRequestMethod.PARSE_REQUEST_ERROR -> {
                        Log.e(TAG,"Rtsp Server PARSE request got Error!")
                    }
                }
            }

            @Throws(RemoteException::class)
            override fun onMessage(rtspServer: RTSPServer, messageType: Int) {
                // Only BUFFER_EMPTY is handled; any other message type is ignored.
                when(messageType){
                    RTSPServerRequestMethod.BUFFER_EMPTY -> {
                        Log.e(TAG,"Rtsp Server BUFFER_EMPTY!")
                        iCallBack!!.notifyConnection(false)
                    }
                }
            }

        }
    }

    /**
     * Creates the channel before renaming and registering, because changeDeviceName and
     * registerWFDDeviceInfo both skip their work when mChannel is null.
     */
    fun initialize(){
        Log.e(TAG,"initializing the WFD $mIsWiFiDirectEnabled")
        mChannel = mWifiP2pManager.initialize(context,context.mainLooper){
            // onChannelDisconnected
            Log.e(TAG,"manager.initialize() -> onChannelDisconnected()")
        }

        // When isStartSylaVik is true the device keeps its current P2P name.
        if (!isStartSylaVik) {
            // deviceName must be non-null here, since the next line dereferences it with !!.
            sinkDeviceName = DataViewFactory.deviceName

            // The marker check ignores case, and the room name replaces the device name only when
            // it is non-empty. Example: device name "X" gives "Xmiracast"; a matching name with
            // room "R" gives "Rmiracast".
            if (sinkDeviceName!!.contains("a华视美达_", true)){
                val room = getRoomName(context)
                if (!room.isNullOrEmpty()) {
                    sinkDeviceName = room
                }
            }
            sinkDeviceName += "miracast"
            changeDeviceName()
            Log.e(TAG,"Device Name been changed: $sinkDeviceName")
        }

        registerWFDDeviceInfo()
    }

    /**
     * Sets STOPPING first so that invokeSink(group) turns away any group that forms during
     * teardown. It then clears the advertised WFD info, removes the group, cancels the discovery
     * loop and stops the RTSP client and server.
     */
    fun deInitialize(){
        mState = ConnectionState.STATE_STOPPING
        Log.e(TAG,"DeInitialize the WFD")
        resetRegisterWFDDevicesInfo()

        removeCreatedOwnGO()

        stopDiscoverPeers()

        removeSink()

        removeGroup()
    }

    /**
     * Entry point once a P2P group exists; a null group, or any state other than IDLE, leaves
     * everything unchanged.
     */
    fun invokeSink(wifiP2pGroup : WifiP2pGroup?){
        if (wifiP2pGroup == null){
            Log.e(TAG,"WIFI p2p group is null")
            return
        }

        if (mState != ConnectionState.STATE_IDLE) {
            return
        }

        mState = ConnectionState.STATE_CONNECTING
        mP2pControlPort = -1

        // As group owner the source's IP is not known from the group, so each listed client gets
        // its own ARP-table poll keyed by its MAC address and the group's network interface.
        if (wifiP2pGroup.isGroupOwner){
            Log.e(TAG,"Sink is Go ${wifiP2pGroup.`interface`}")

            mP2pControlPort = DefaultPort.DEFAULT_CONTROL_PORT
            // A timer cancelled by an earlier lookup can't schedule again, so each group gets its own.
            mArpTableObservationTimer = Timer()

            val clientList = wifiP2pGroup.clientList

            for(device in clientList){
                Log.e(TAG,"clientList:")
                Log.e(TAG,"" + device)

                connectToGOFromSource(device.deviceAddress,wifiP2pGroup.`interface`)
            }

        } else {
            // As client the owner is the source; a null owner leaves mState at CONNECTING.
            val wifiDisplaySource = wifiP2pGroup.owner
            if (wifiDisplaySource != null){
                Log.e(TAG,"WifiDisplaySource:$wifiDisplaySource")

                // mP2pControlPort was set to -1 just above, so this branch always picks the
                // default control port.
                if (mP2pControlPort == -1){
                    mP2pControlPort = DefaultPort.DEFAULT_CONTROL_PORT
                }

                Log.e(TAG,"Source is GO, Could direct to connect")

                connectTOGOFromSink()
            }


            return

        }
    }

    /**
     * The -1 default means "no port given"; a null IP or missing port is only logged. mState is
     * not checked here, so the caller decides when a session may start.
     */
    fun invokeSink(ip : String?, port : Int = -1){
        if (ip == null || port == -1){
            Log.e(TAG,"Error source ip or port, $ip:$port")
            return
        }

        Log.e(TAG,"invokeSink() [$ip:$port]")

        rtpPort = createRandomPort()
        rtspPort = DefaultPort.DEFAULT_RTSP_PORT
        Log.e(TAG,"rtp: $rtpPort, rtsp: $rtspPort")
        try {
            // The listener is attached before serverStart so it is already in place while the
            // server runs.
            rtspServer = RTSPServer(rtpPort, rtspPort).apply {
                addCallbackListener(rtspCallback)
                serverStart()
            }
        } catch (e: RemoteException){
            Log.e(TAG,"invokeSink RemoteException:")
            e.printStackTrace()
            mState = ConnectionState.STATE_IDLE
            return
        } catch (e: IOException){
            Log.e(TAG,"invokeSink IOException:")
            e.printStackTrace()
            // The toast is dispatched to the main thread because this method can be reached from
            // P2P callbacks or timer threads.
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(context," RTSP 设置失败",Toast.LENGTH_LONG).show()
            }

            // An IOException means the sink cannot receive, so the group this device may own is
            // dropped before going back to IDLE.
            removeCreatedOwnGO()

            mState = ConnectionState.STATE_IDLE
            return
        }
        // The client and the local RTSP server share rtpPort, so both sides agree on where the
        // stream arrives.
        rtspClient = RTSPClient(rtpPort).apply {
            setServerAddress(ip,port)
            // Hands over whatever callback is registered now, possibly null; registerCallback
            // forwards later changes to this client.
            registerCallback(this@WFDSinkImpl.iCallBack)
            startStream()
        }

        // then starting a new activity to playing the stream.
        mState = ConnectionState.STATE_CONNECTED

        startPlayerActivity(context)
    }

    /**
     * Each run posts mDiscoverPeersRun again, 10 s later on Android R and above and 125 s later
     * below it, so discovery repeats until stopDiscoverPeers removes the pending run. A null
     * channel ends the loop.
     */
    fun tryDiscoverPeers(){
        if (mChannel == null){
            return
        }

        mWifiP2pManager.discoverPeers(mChannel,object : WifiP2pManager.ActionListener{
            override fun onSuccess() {
                Log.e(TAG,"start Peers discovery Succeed")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    if (mDiscoveringPeers){
                        // On R and above the current peer list is requested only for logging, and
                        // only while the discovery flag is still set.
                        mWifiP2pManager.requestPeers(mChannel){
                            Log.e(TAG,"discoverPeers list:")
                            it?.deviceList?.let { devicesList ->
                                for(device in devicesList) {
                                    Log.e(TAG,"Details:")
                                    Log.e(TAG,"" + device)
                                }
                            }
                        }
                    }

                }

            }

            override fun onFailure(code: Int) {
                Log.e(TAG,"Can't start Peers , Code[$code]")
            }
        })

        mDiscoveringPeers = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            mHandle.postDelayed(mDiscoverPeersRun, 10000)
        } else {
            mHandle.postDelayed(mDiscoverPeersRun, 125000)
        }

    }

    fun stopDiscoverPeers(){
        // Pending reruns are removed first so no new discovery request starts after this stop.
        mHandle.removeCallbacks(mDiscoverPeersRun)

        if (mChannel != null){
            mWifiP2pManager.stopPeerDiscovery(mChannel,object :WifiP2pManager.ActionListener{
                override fun onSuccess() {
                    Log.e(TAG,"Stop peer discovery succeeded")
                }

                override fun onFailure(code: Int) {
                    Log.e(TAG,"Can't stop Peers , Code[$code]")
                }
            })
        }

        mDiscoveringPeers = false
    }

    /**
     * Stores the callback for the next session and forwards it to a client that already exists.
     */
    fun registerCallback(callback: ICallBack?){
        iCallBack = callback
        // A client that already exists receives it here; a later one gets it in invokeSink.
        if  (rtspClient != null){
            rtspClient!!.registerCallback(iCallBack)
        }
    }

    /**
     * Only logs the peers; a null list or device list is skipped quietly.
     */
    fun onPeersAvailable(peers: WifiP2pDeviceList?){
        Log.e(TAG,"peers devices list:")

        peers?.let {
            it.deviceList?.let { devicesList ->
                for(device in devicesList) {
                    Log.e(TAG,"Details:")
                    Log.e(TAG,"" + device)
                }
            }
        }
    }

    /**
     * A single lazily built Runnable, so removeCallbacks in stopDiscoverPeers matches the same
     * object that tryDiscoverPeers posted.
     */
    private val mDiscoverPeersRun by lazy {
        Runnable {
            tryDiscoverPeers()
        }
    }

    /**
     * setDeviceName is looked up by reflection with the Channel, String and ActionListener
     * signature. A missing method or a failed invoke throws, and that is caught and printed, so
     * the name then stays unchanged. The outcome arrives asynchronously and is only logged.
     */
    private fun changeDeviceName(){
        try {
            if(mChannel != null){
                val c = Class.forName(mWifiP2pManager.javaClass.name)
                if (c != null) {
                    val m = c.getMethod("setDeviceName",
                        WifiP2pManager.Channel::class.java,
                        String::class.java,
                        WifiP2pManager.ActionListener::class.java)
                    if (m != null) {
                        m.invoke(mWifiP2pManager, mChannel,sinkDeviceName, object : WifiP2pManager.ActionListener{
                            override fun onSuccess() {
                                Log.e(TAG,"Change the Device Name Successed")
                            }

                            override fun onFailure(code: Int) {
                                Log.e(TAG,"Change the Device Name Failed, code [$code]")
                            }
                        })
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context, and SINGLE_TOP
     * reuses a player already on top instead of stacking another.
     */
    private fun startPlayerActivity(context: Context) {
        val intent = Intent()
        intent.setClass(context.applicationContext, MPlayerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(intent)
    }

    /**
     * Builds a WifiP2pWfdInfo by reflection and marks it enabled, session-available, a sink with
     * the default control port and MAX_THROUGHPUT. The setter names differ by API level:
     * setWfdEnabled and setWFDInfo below R, and setEnabled and setWfdInfo from R on. Any
     * reflection failure aborts the rest and is only printed, so the device then advertises no
     * sink info.
     */
    private fun registerWFDDeviceInfo(){
        try {
            val c = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo")
            val obj = c.newInstance()
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                if (c != null) {
                    var m = c.getMethod("setWfdEnabled", Boolean::class.java)
                    m.invoke(obj, true)
                }
            } else {
                if (c != null) {
                    var m = c.getMethod("setEnabled", Boolean::class.java)
                    m.invoke(obj, true)
                }
            }

            if (c != null) {
                var m = c.getMethod("setSessionAvailable", Boolean::class.java)
                m.invoke(obj, true)
                m = c.getMethod("setDeviceType", Int::class.java)
                m.invoke(obj, DEVICE_TYPE_SINK)
                m = c.getMethod("setControlPort", Int::class.java)
                m.invoke(obj, DefaultPort.DEFAULT_CONTROL_PORT)
                m = c.getMethod("setMaxThroughput", Int::class.java)
                m.invoke(obj, MAX_THROUGHPUT)
            }

            if(mChannel != null){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                    var c = Class.forName(mWifiP2pManager.javaClass.name);
                    if (c != null) {
                        val m = c.getMethod("setWFDInfo",
                            WifiP2pManager.Channel::class.java,
                            obj.javaClass,
                            WifiP2pManager.ActionListener::class.java)
                        if (m != null) {
                            m.invoke(mWifiP2pManager, mChannel,obj, object : WifiP2pManager.ActionListener{
                                override fun onSuccess() {
                                    Log.e(TAG,"Register WFD Device Info succeed")
                                }

                                override fun onFailure(code: Int) {
                                    Log.e(TAG,"Register WFD failed, code[$code]")
                                }

                            })
                        }
                    }
                } else {
                    val c = Class.forName(mWifiP2pManager.javaClass.name);
                    if (c != null) {
                        val m = c.getMethod("setWfdInfo",
                            WifiP2pManager.Channel::class.java,
                            obj.javaClass,
                            WifiP2pManager.ActionListener::class.java)
                        if (m != null) {
                            m.invoke(mWifiP2pManager, mChannel, obj,object : WifiP2pManager.ActionListener{
                                override fun onSuccess() {
                                    Log.e(TAG,"Register WFD Device Info succeed")
                                }

                                override fun onFailure(code: Int) {
                                    Log.e(TAG,"Register WFD failed, code[$code]")
                                }

                            })
                        }
                    }
                }
            }
        } catch (e : Exception){
            e.printStackTrace()
        }

    }

    /**
     * Pushes a fresh WifiP2pWfdInfo with only the enabled flag set to false, through the same
     * API-dependent setter names as registerWFDDeviceInfo. Its other fields stay at their
     * constructor defaults.
     */
    private fun resetRegisterWFDDevicesInfo(){
        try {
            val c = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo")
            val obj = c.newInstance()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (c != null) {
                    val m =
                        c.getMethod("setWfdEnabled", Boolean::class.java)
                    m?.invoke(obj, false)
                }
            } else {
                if (c != null) {
                    val m =
                        c.getMethod("setEnabled", Boolean::class.java)
                    m?.invoke(obj, false)
                }
            }

            if (mChannel != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    var c = Class.forName(mWifiP2pManager.javaClass.name)
                    if (c != null) {
                        val m = c.getMethod(
                            "setWFDInfo",
                            WifiP2pManager.Channel::class.java,
                            obj.javaClass,
                            WifiP2pManager.ActionListener::class.java
                        )
                        if (m != null) {
                            m.invoke(mWifiP2pManager, mChannel, obj, object : WifiP2pManager.ActionListener {
                                override fun onSuccess() {
                                    Log.e(TAG,"Reset WFD Device Info succeed")
                                }

                                override fun onFailure(code: Int) {
                                    Log.e(TAG,"Reset WFD failed, code[$code]")
                                }

                            })
                        }
                    }
                } else {
                    val c = Class.forName(mWifiP2pManager.javaClass.name)
                    if (c != null) {
                        val m = c.getMethod(
                            "setWfdInfo",
                            WifiP2pManager.Channel::class.java,
                            obj.javaClass,
                            WifiP2pManager.ActionListener::class.java
                        )
                        if (m != null) {
                            m.invoke(mWifiP2pManager, mChannel, obj, object : WifiP2pManager.ActionListener {
                                override fun onSuccess() {
                                    Log.e(TAG,"Reset WFD Device Info succeed")
                                }

                                override fun onFailure(code: Int) {
                                    Log.e(TAG,"Reset WFD failed, code[$code]")
                                }

                            })
                        }
                    }
                }
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Starts an ArpTableObservationTask at once, then every 1000 ms on the shared timer, passing
     * the client's MAC, the interface name and this instance.
     */
    private fun connectToGOFromSource(macAddress:String,netIf:String){
        mState = ConnectionState.STATE_CONNECTING

        mArpRetryCount = 0

        mArpTableObservationTimer.scheduleAtFixedRate(ArpTableObservationTask(macAddress,netIf,this),0, 1000)
    }

    /**
     * Asks the framework for connection info and, only when a group has formed with this device as
     * client, calls invokeSink with the owner's host address and mP2pControlPort. In every other
     * case, including a null channel or null info, mState stays CONNECTING.
     */
    private fun connectTOGOFromSink(){
        mState = ConnectionState.STATE_CONNECTING
        if (mChannel != null){
            // if we already set the connect, we could query if it could launch
            // the rtsp server/client

            mWifiP2pManager.requestConnectionInfo(mChannel,object :WifiP2pManager.ConnectionInfoListener{
                override fun onConnectionInfoAvailable(info: WifiP2pInfo?) {
                    info?.let {
                        Log.e(TAG,"GroupFormed:${it.groupFormed}")
                        Log.e(TAG,"isGroupOwner:${it.isGroupOwner}")
                        Log.e(TAG,"groupOwnerAddress:${it.groupOwnerAddress}")

                        // after group formed in sink, current device is client
                        // and direct to connect to GO
                        if (it.groupFormed && !it.isGroupOwner){
                            invokeSink(it.groupOwnerAddress.hostAddress, mP2pControlPort)
                        }
                    }
                }

            })
        }
    }

    /**
     * Asks the framework to remove the current P2P group; the result only reaches the log.
     */
    private fun removeCreatedOwnGO(){
        Log.e(TAG,"removeCreatedOwnGO")
        if (mChannel != null){
            mWifiP2pManager.removeGroup(mChannel,object :WifiP2pManager.ActionListener{
                override fun onSuccess() {
                    Log.e(TAG,"remove created GO succeed")
                }

                override fun onFailure(code: Int) {
                    Log.e(TAG,"remove created GO failed, Code[$code]")
                }

            })
        }
    }

    /**
     * Withdraws the advertised sink info, then stops the client stream before the local server;
     * the references stay assigned after stopping.
     */
    private fun removeSink(){
        resetRegisterWFDDevicesInfo()

        if (rtspClient != null) {
            if (rtspClient != null) {
                rtspClient!!.stopStream()
            }
        }

        if (rtspServer != null) {
            rtspServer!!.stop()
        }
    }

    /**
     * Removing the group here is the same request as removeCreatedOwnGO, so deInitialize sends it
     * twice.
     */
    private fun removeGroup(){
        removeCreatedOwnGO()
    }
}
