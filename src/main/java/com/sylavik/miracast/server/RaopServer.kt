/*
 * Bridges two native servers to the app through JNI. It loads two native libraries on
 * construction. It starts a RAOP server (serverId) and an AirPlay server (serverId_airplay), then
 * links the two once both handles are positive. The onRecv and query methods pass media, control
 * events and auth requests to SendDataApi, or read playback state from AirplayPlayerActivity. A
 * handle of 0 means that server isn't running, and every wrapper checks it before calling native
 * code.
 */
package com.sylavik.miracast.server

import android.os.RemoteException
import android.util.Log
import com.sylavik.miracast.data.AirplayErrorValues
import com.sylavik.miracast.data.AudioPacket
import com.sylavik.miracast.data.VideoPacket
import com.sylavik.miracast.interface_.SendDataApi
import com.sylavik.miracast.ui.AirplayPlayerActivity
import com.sylavik.miracast.utils.getLocalInetAddress
import com.sylavik.miracast.utils.getLocalMacAddressFromIp

class RaopServer(private val dataApi: SendDataApi) {

    private val macAddress: String? by lazy {
        getLocalInetAddress()?.run {
            getLocalMacAddressFromIp(this)
        }
    }
    /**
     * Native handles; 0 means not started, and startServer starts a server only while its handle
     * is 0.
     */
    private var serverId = 0L
    private var serverId_airplay = 0L

    /**
     * Both libraries must load before any external method is called; a missing library makes the
     * constructor throw UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("raop_server")
        System.loadLibrary("play-lib")
    }

    /**
     * dts is dropped; only the bytes, type and pts are passed on.
     */
    fun onRecvVideoData(byteArray: ByteArray, type: Int, dts: Long, pts: Long) {

        dataApi.sendVideoData(
            VideoPacket(
                data = byteArray,
                type = type,
                pts = pts
            )
        )
    }

    fun onRecvAudioData(pcm: ShortArray, pts: Long) {
        dataApi.sendAudioData(AudioPacket(data = pcm, pts = pts))
    }

    @Throws(RemoteException::class)
    fun onRecvTeardownByClient(code: Int) {
        Log.e("RaopServer", "lost connection , code:[$code]")
        // The alert is hidden only when the code is SHUTDOWN and the AirPlay server reports state
        // 1. A SHUTDOWN with state 0, or any other code, shows it.
        val isAlertShow = if (code == AirplayErrorValues.SHUTDOWN && airplayrunning(serverId_airplay) == 1) {
            Log.e("RaopServer", "airplay is playing")
            false
        } else true
        dataApi.shutdownByPurpose(code, isAlertShow)
    }

    fun onUserAuthConnection(remoteIp: String): Int {
        return dataApi.authConnection(remoteIp)
    }

    fun onRecvAirplayUrl(url: String, pos: Double) {
        dataApi.recvPlayUrl(url, pos)
    }

    fun onRecvAirplayRate(rate: Int) {
        dataApi.recvRate(rate)
    }

    fun onRecvAirplayStop() {
        dataApi.recvStop()
    }

    fun onRecvAirplaySeek(pos: Long) {
        dataApi.recvSeek(pos)
    }

    fun isAirplayFinish(): Int {
        return AirplayPlayerActivity.isVideoActivityFinished()
    }

    fun getAirplayDuration(): Long {
        return AirplayPlayerActivity.realDuration
    }

    fun getAirplayPos(): Long {
        return AirplayPlayerActivity.currentPosition
    }

    /**
     * A null address array becomes 0,0,0,0. A non-positive handle from either start leaves the two
     * servers unlinked.
     */
    fun startServer(ints: IntArray?, mscale: String, mfps: String) {
        Log.e("RaopServer", "Auth IP $ints")
        if (serverId == 0L)
            serverId = start(ints ?: intArrayOf(0, 0, 0, 0), macAddress, mscale, mfps)
        if (serverId_airplay == 0L)
            serverId_airplay = airplaystart(ints ?: intArrayOf(0, 0, 0, 0), macAddress)
        if (serverId > 0 && serverId_airplay > 0) setAirplay(serverId, serverId_airplay)
    }

    /**
     * The AirPlay server is stopped before the RAOP server.
     */
    fun stopServer() {
        if (serverId_airplay != 0L) {
            airplaystop(serverId_airplay)
        }
        if (serverId != 0L) {
            stop(serverId)
        }
    }

    /**
     * Returns 0 while the RAOP server is not running.
     */
    fun getPort(): Int {
        return if (serverId != 0L) {
            getPort(serverId)
        } else 0
    }

    fun airplay_getPort(): Int {
        return if (serverId_airplay != 0L) {
            airplaygetPort(serverId_airplay)
        } else 0
    }

    /**
     * The native auth takes no handle; it is called only while the RAOP server is running.
     */
    fun authConnection() {
        if (serverId != 0L)
            auth()
    }

    /**
     * Returns the native running state, or 0 while the AirPlay server isn't running.
     */
    fun getAirplayState(): Int {
        return if (serverId_airplay != 0L)
            airplayrunning(serverId_airplay)
        else 0
    }

    /**
     * These declarations must match the symbols in the native libraries, so renaming them or
     * changing a parameter breaks the binding at call time.
     */
    private external fun start(
        ipAddress: IntArray, deviceId: String?, mscale: String, mfps: String
    ): Long

    private external fun airplaystart(ipAddress: IntArray, deviceId: String?): Long
    private external fun setAirplay(airplayServer: Long, serverId_airplay: Long)
    private external fun airplaystop(airplayServer: Long)
    private external fun airplaygetPort(airplayServer: Long): Int

    private external fun stop(serverId: Long)
    private external fun getPort(serverId: Long): Int
    private external fun auth()
    private external fun airplayrunning(serverId: Long): Int

}
