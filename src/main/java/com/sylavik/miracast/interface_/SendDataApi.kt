package com.sylavik.miracast.interface_

import android.os.RemoteException
import com.sylavik.miracast.data.AudioPacket
import com.sylavik.miracast.data.VideoPacket

/**
 * What the AirPlay engine (RaopServer) hands to its owner: mirrored frames and samples, the end of
 * a session, and the URL-playback commands of the sender.
 */
interface SendDataApi {
    fun sendVideoData(videoPacket: VideoPacket)

    fun sendAudioData(audioPacket: AudioPacket)

    @Throws(RemoteException::class)
    fun shutdownByPurpose(code: Int, isAlertShow: Boolean)

    fun recvPlayUrl(url: String, pos: Double)

    fun recvRate(rate: Int)

    fun recvStop()

    fun recvSeek(pos: Long)

    fun authConnection(remoteIp: String): Int
}
