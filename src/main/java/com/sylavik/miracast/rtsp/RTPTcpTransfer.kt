/*
 * Sends queued RTP packets over the client's TCP connection. Each packet is framed by a 4-byte
 * header: 0x24, channel 0, and a big-endian 16-bit length. start polls the shared
 * DataList.rtpListBuffer and sleeps 20 ms whenever it is empty. It runs until the thread is
 * interrupted, the client socket closes or a write throws.
 */
package com.sylavik.miracast.rtsp

import android.util.Log
import com.sylavik.miracast.data.DataList
import com.sylavik.miracast.data.rtpPacket
import java.net.Socket
import kotlinx.coroutines.delay

class RTPTcpTransfer(private val rtsp_server: RTSPServer, rcvPort: Int, private val client: Socket) {
    private val mOutput = client.getOutputStream()

    private var revLen = 0
    suspend fun start() {
        var rtpPacket: rtpPacket
        val header = ByteArray(4)

        header[0] = 0x24
        header[1] = 0x0


        var emptyCount = 0

        Log.e("RTSPServer", "RTPTcpTransfer start")
        try {

            while (!Thread.interrupted() && !client.isClosed) {
                if (DataList.rtpListBuffer.isNotEmpty()) {

                    rtpPacket = DataList.rtpListBuffer.removeAt(0)
                    revLen = rtpPacket.length

                    // For example, a revLen of 1328 gives header bytes 5 and 48, since 5 * 256 +
                    // 48 = 1328.
                    header[2] = (revLen / 256).toByte()
                    header[3] = (revLen % 256).toByte()

                    mOutput.write(header)
                    mOutput.write(rtpPacket.data, 0, revLen)
                    mOutput.flush()
                    emptyCount = 0
                } else {

                    emptyCount++
                    if (emptyCount > 300) {
                        Log.e("RTSPServer", "rtpListBuffer is empty")
                        rtsp_server.postMessage(3)
                    }
                    delay(20)
                }

            }
        } catch (e: Exception) {
            Log.e("RTSPServer", "RTPTcpTransfer start method exception:")
            e.printStackTrace()
        }
        Log.e("RTSPServer", "RTPTcpTransfer stopped")
    }

    fun closeSocket() {
        Log.e("RTSPServer", "Close RTPTcpSocket")
    }
}
