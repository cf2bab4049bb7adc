/*
 * Forwards queued RTP packets as UDP datagrams from local port sendSrcPort to the local host on
 * sendDstPort. start drains the shared DataList.rtpListBuffer in order, sleeping 20 ms between
 * empty polls, and closes sendSocket when it stops. closeSocket closes the same socket from
 * outside, which ends the loop at the next isClosed check or makes a pending send throw.
 */
package com.sylavik.miracast.rtsp

import android.annotation.SuppressLint
import android.util.Log
import com.sylavik.miracast.data.DataList
import com.sylavik.miracast.utils.OPENLOG
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.delay

@SuppressLint("LongLogTag")
class RTPTransfer(private val rtsp_server: RTSPServer, rcvPort: Int, private val sendDstPort: Int, private val sendSrcPort: Int) {
    /**
     * Bound when the object is built, so a sendSrcPort already in use makes the constructor throw.
     */
    private val sendSocket = DatagramSocket(sendSrcPort)

    private val localHost = InetAddress.getLocalHost()

    suspend fun start() {

        Log.e("RTSPServer", "RTPTransfer start")
        var emptyCount = 0
        try {
            while (!Thread.interrupted()) {
                if (sendSocket.isClosed) {
                    break
                } else {
                    if (DataList.rtpListBuffer.isNotEmpty()) {

                        val rtpPacket = DataList.rtpListBuffer.removeAt(0)
                        //send
                        val sendPacket = DatagramPacket(rtpPacket.data, rtpPacket.length, localHost, sendDstPort)
                        sendSocket.send(sendPacket)

                        emptyCount = 0
                    } else {

                        emptyCount++
                        if (emptyCount > 300) {
                            Log.e("RTSPServer", "rtpListBuffer is empty")
                            rtsp_server.postMessage(3)
                            break
                        }
                        delay(20)
                    }
                }
            }
        } catch (e: Exception) {

            Log.e("RTSPServer", "RTPTransfer start method exception:")
            e.printStackTrace()
        }
        Log.e("RTSPServer", "RTPTransfer stopped")
        // Reached on every way out of the loop, including interruption and exceptions, so the
        // source port is released whenever start returns.
        try {
            sendSocket.close()
        } catch (e: Exception) {

            e.printStackTrace()
            OPENLOG.E(" Invoke rcvSocket.close() method trying to catch exception\r\n${(e)}")
        }

    }

    fun closeSocket() {
        Log.e("RTSPServer", "Close RTPSocket")

        try {
            sendSocket.close()
        } catch (e: Exception) {

            e.printStackTrace()
            OPENLOG.E(" Invoke rcvSocket.close() method trying to catch exception\r\n${(e)}")
        }
    }
}
