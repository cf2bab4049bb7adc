/*
 * Builds a 28-byte RTCP sender report in one shared buffer and sends it to the local host on
 * sendPort. It also relays datagrams that arrive on rcvPort to that same destination. setSSRC and
 * update write fields into the buffer through setLong. senderReport writes the fixed header and
 * opens the sending socket, so it must run before the first update. start blocks in a receive loop
 * until a socket is closed or the thread is interrupted.
 */
package com.sylavik.miracast.rtsp

import android.annotation.SuppressLint
import android.os.SystemClock
import android.util.Log
import com.sylavik.miracast.utils.OPENLOG
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@SuppressLint("LongLogTag")
class RTCPTransfer(private val rcvPort: Int, private val sendPort: Int) {

    /**
     * Wraps the shared buffer, so every setLong before a send goes out in the next packet; it is
     * assigned only in senderReport.
     */
    private lateinit var upack: DatagramPacket
    private var usock: DatagramSocket? = null

    private val rtcpSocket: DatagramSocket by lazy { DatagramSocket(rcvPort) }
    private val sendSocket: DatagramSocket by lazy { DatagramSocket() }

    /**
     * Layout: bytes 0-3 header, 4-7 SSRC, 8-15 NTP timestamp, 16-19 RTP timestamp, 20-23 packet
     * count, 24-27 octet count.
     */
    private val buffer = ByteArray(1500)
    private val localHost = InetAddress.getLocalHost()
    private var ssrc = 0
    private var packetCount = 0
    private var octetCount = 0
    private var now = 0L
    private var oldnow = 0L
    private var delta = 0
    private var interval = 0

    fun setSSRC(ssrc: Int) {
        this.ssrc = ssrc
        setLong(ssrc.toLong(), 4, 8)
        packetCount = 0
        octetCount = 0
        setLong(0, 20, 24)
        setLong(octetCount.toLong(), 24, 28)
    }

    fun senderReport() {
        buffer[0] = "10000000".toInt(2).toByte() //0x80
        buffer[1] = 200.toByte() // packet type
        // The length field counts 32-bit words minus one: 7 words (28 bytes) gives 6.
        setLong(6, 2, 4)

        // Remote endpoint
        try {
            usock?.close()
            usock = DatagramSocket()
            // This length of 1 is replaced with 28 in send before any packet goes out.
            upack = DatagramPacket(buffer, 1, InetAddress.getLocalHost(), sendPort )
        }catch (e: Exception) {
            e.printStackTrace()
            OPENLOG.E(" Invoke init upack = DatagramSocket() & init upack = DatagramPacket() method trying to catch exception\r\n${(e)}")
        }

        interval = 3000
    }

    fun update(length: Int, ntpts: Long, rtpts: Long) {
        packetCount += 1
        octetCount += length
        setLong(packetCount.toLong(), 20, 24)
        setLong(octetCount.toLong(), 24, 28)

        now = SystemClock.elapsedRealtime()
        delta += if (oldnow != 0L) (now - oldnow).toInt() else 0
        oldnow = now

        send(ntpts, rtpts)
    }

    private fun send(ntpts: Long, rtpts: Long) {

        // ntpts is taken as nanoseconds. Whole seconds go to bytes 8-11, and the remainder is
        // scaled to a 32-bit fraction. For example, 1_500_000_000 gives 1 and 500_000_000 * 2^32 /
        // 10^9 = 2147483648.
        var hb = ntpts / 1000000000
        setLong(hb, 8, 12)

        var lb = ntpts - hb * 1000000000
        lb = lb * 4294967296L / 1000000000
        setLong(lb, 12, 16)

        setLong(rtpts, 16, 20)

        // Send packet
        upack.length = 7 * 4
        usock?.send(upack)

    }

    fun start() {

        val buffer = ByteArray(512)
        val datagramPacket = DatagramPacket(buffer, buffer.size)

        try {
            while (!Thread.interrupted()) {
                if (rtcpSocket.isClosed || sendSocket.isClosed) {
                    break
                } else {
                    // wait receive data(blocked)
                    rtcpSocket.receive(datagramPacket)
                    val sendPacket = DatagramPacket(datagramPacket.data, datagramPacket.length, localHost, sendPort)
                    sendSocket.send(sendPacket)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.e("RTSPServer", "RTCP transfer stopped")
        try {
            rtcpSocket.close()
            sendSocket.close()

        } catch (e: Exception) {

            e.printStackTrace()
            OPENLOG.E(" Invoke rtcpSocket.close() method trying to catch exception\r\n${(e)}")
        }
    }

    // Writes n big-endian into buffer[begin until end]
    private fun setLong(n: Long, begin: Int, end: Int) {
        var n = n
        // Fills from the last byte backwards and drops bits beyond the field width. For example, n
        // = 6 over 2..4 gives buffer[3] = 6 and buffer[2] = 0, and an RTP timestamp keeps only its
        // low 32 bits.
        for (i in end - 1 downTo begin) {
            buffer[i] = (n % 256).toByte()
            n = n shr 8
        }
    }

    fun closeSocket() {
        Log.e("RTSPServer", "Close RTCPSocket")
        try {
            rtcpSocket.close()
            sendSocket.close()
            usock?.close()
        }catch (e: Exception) {
            e.printStackTrace()
            OPENLOG.E(" Invoke rtcpSocket.close() method trying to catch exception\r\n${(e)}")
        }
    }
}
