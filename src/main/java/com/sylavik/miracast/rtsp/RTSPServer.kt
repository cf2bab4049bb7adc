/*
 * Runs an RTSP server that accepts one client connection at a time on rtspPort, parses its text
 * requests and answers OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE and TEARDOWN. serverStart launches
 * requestListener in an IO coroutine scope, and each accepted socket is served by workerThread
 * until the client closes or a request fails to parse; only then is the next client accepted.
 * SETUP creates the RTP and RTCP transfer objects and launches them as jobs in the same scope, and
 * TEARDOWN and stop close them. Failures go to the registered CallbackListeners with id 1 for
 * request processing and id 2 for parsing.
 */
package com.sylavik.miracast.rtsp

import android.os.RemoteException
import android.util.Log
import com.sylavik.miracast.utils.OPENLOG
import com.sylavik.miracast.utils.outPutLines
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.Random
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * rtspPort is the listening port; rtpRcvPort is handed to RTPTransfer or RTPTcpTransfer, and
 * rtpRcvPort + 1 to RTCPTransfer.
 */
class RTSPServer(private val rtpRcvPort: Int, private val rtspPort: Int) {
    private val mListeners = ArrayList<CallbackListener>()
    /**
     * Picked at construction and picked again for every client in workerThread; SETUP advertises
     * it and the next port as server_port.
     */
    private var srcPort = pickRandomRTPPort()

    /**
     * stop() cancels this scope, after which coroutines launched in it are cancelled at once.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.IO)
    }

    /**
     * Assigned only by SETUP, so stop() touches rtpJob and rtcpJob only when the matching transfer
     * is non-null.
     */
    private lateinit var rtpJob: Job
    private lateinit var rtcpJob: Job
    private lateinit var requestJob: Job

    private var rtpTransfer: RTPTransfer? = null
    private var rtcpTransfer: RTCPTransfer? = null
    private var rtpTcpTransfer: RTPTcpTransfer? = null

    private var clientSocket: Socket? = null
    /**
     * Set by stop() on the caller's thread and read by the accept and worker loops on IO threads.
     */
    @Volatile private var isSocketClosed = false
    private lateinit var mServer: ServerSocket

    interface CallbackListener {
        fun onError(rtspServer: RTSPServer, exception: Exception, id: Int)

        @Throws(RemoteException::class)
        fun onMessage(rtspServer: RTSPServer, id: Int)
    }

    companion object {
        const val TAG = "RTSPServer"
        const val SERVER_NAME = "RTSP Server"
    }

    /**
     * Header keys are lowercased on parse, so lookups such as "cseq" and "transport" match any
     * case the client sends.
     */
    class Request {
        companion object {
            /**
             * "OPTIONS * RTSP/1.0" gives method "OPTIONS" and uri "*". A line that does not match
             * leaves method null, so processRequest matches no branch and the reply keeps status
             * 500.
             */
            private val regexMethod = "(\\w+) (\\S+) RTSP".toPattern(Pattern.CASE_INSENSITIVE)
            /**
             * "CSeq: 3" gives key "cseq" after lowercasing and value " 3" with its leading space;
             * Response.send removes spaces before parsing it.
             */
            private val regexHeader = "(\\S+):(.+)".toPattern(Pattern.CASE_INSENSITIVE)

            @Throws(IOException::class)
            fun parseRequest(reader: BufferedReader): Request? {
                val request = Request()
                // An empty first line returns a request with a null method and no headers; the
                // end of the stream returns null.
                val line: String = reader.readLine() ?: return null

                if (line.isEmpty()) return request

                val requestLineMatcher = regexMethod.matcher(line)

                if (requestLineMatcher.find()) {
                    request.method = requestLineMatcher.group(1)
                    request.uri = requestLineMatcher.group(2)
                    Log.e(TAG, "method ${request.method}, uri ${request.uri}")
                }
                while (!Thread.interrupted()) {
                    val line = reader.readLine()
                    outPutLines("Request second line", line)
                    /* end of headers */ if (line == null || line.isEmpty() || line.length <= 3)
                        break
                    Log.e(TAG, "----- line2")
                    val headerMatcher = regexHeader.matcher(line)
                    if (headerMatcher.find()) {
                        val key = headerMatcher.group(1)?.lowercase(Locale.US)
                        val value = headerMatcher.group(2)
                        Log.e(TAG, "----- key $key, value$value")
                        if (key != null && value != null)
                            request.headers[key] = value
                    }
                }
                return request
            }
        }

        var method: String? = null
        var uri: String? = null
        val headers = mutableMapOf<String, String>()
    }

    /**
     * status starts at 500, so a Response whose status is never set, such as one for an unknown
     * method or a failed request, reports an internal error.
     */
    class Response {
        companion object {
            const val STATUS_OK = "200 OK"
            const val STATUS_BAD_REQUEST = "400 Bad Request"
            const val STATUS_INTERNAL_SERVER_ERROR = "500 Internal Server Error"
            const val STATUS_UNSUPPORT_TRANSPORT = "461 Unsupported transport "
        }

        private var mRequest: Request? = null
        var status: String = STATUS_INTERNAL_SERVER_ERROR
        var content: String = ""
        var attributes: String = ""

        constructor()
        /**
         * Keeping the request lets send echo its CSeq.
         */
        constructor(request: Request) {
            mRequest = request
        }

        fun send(output: OutputStream?) {
            Log.e(TAG, " =============== Response send ==============")
            val request = mRequest
            var seqid = -1
            try {
                val seqidString = request?.headers?.get("cseq")
                // A cseq of " 3" becomes 3 and yields "Cseq: 3". A missing or non-numeric header
                // throws here, seqid stays -1 and no Cseq line is sent; a value of 0 is also left
                // out.
                seqid = seqidString!!.replace(" ", "").toInt()
            } catch (ignore: Exception) {
            }
            val seqStr = if (seqid > 0) "Cseq: $seqid\r\n" else ""
            // Every attributes string ends each line with \r\n, and the extra \r\n here ends the
            // headers. Content-Length counts characters, which equals bytes for the ASCII SDP
            // text.
            val response = "RTSP/1.0 $status\r\n" +
                    "Server: $SERVER_NAME\r\n" +
                    seqStr +
                    "Content-Length: ${content.length}\r\n" +
                    attributes + "\r\n" +
                    content
            Log.e(TAG, "send response:")
            Log.e(TAG, "$response")
            // A null stream sends nothing, and write failures are swallowed.
            output?.runCatching {
                this.write(response.toByteArray())
            }
        }
    }

    /**
     * Serves one client synchronously on the listener's coroutine. It clears the previous
     * session's transfers and picks a fresh srcPort, so a new client never reuses the last
     * client's ports or objects.
     */
    private fun workerThread(client: Socket) {
        val input = client.getInputStream()
        val reader = BufferedReader(InputStreamReader(input))
        val output = client.getOutputStream()
        var response: Response? = null
        this.rtpTransfer = null
        this.rtpTcpTransfer = null
        this.rtcpTransfer = null
        this.srcPort = pickRandomRTPPort()
        Log.e(TAG, "workerThread start")
        while (!Thread.interrupted() && !isSocketClosed) {
            var request: Request? = null
            try {
                // The client closed its connection: this session ends.
                request = Request.parseRequest(reader) ?: break
            } catch (e: Exception) {
                postError(e, 2)
                // Cancelling the scope's children cancels the running transfer jobs; the scope
                // stays usable for the next client.
                scope.coroutineContext.cancelChildren()
                // This response has no request, so it carries no Cseq line.
                response = Response()
                response.status = Response.STATUS_BAD_REQUEST
                Log.e(TAG, "workerThread exception")
                response.send(output)
                break
            }

            request?.run {
                try {
                    response = processRequest(this, client)
                } catch (e: Exception) {
                    postError(e, 1)
                    // Falls back to the default 500 status while still echoing the request's CSeq.
                    response = Response(this)
                }
            }

            // Skips the write once the socket is closed, so nothing is written to a dead
            // connection.
            if (!client.isClosed) {
                response?.run {
                    try {
                        response!!.send(output)
                    } catch (ignore: Exception) {
                    }
                }
            }
        }
        try {
            client.close()
        } catch (e: Exception) {
            e.printStackTrace()
            OPENLOG.E(" Invoke client.close() method trying to catch exception\r\n${Unit}")
        }
        Log.e(TAG, "workerThread end")
    }

    /**
     * Callbacks run on the worker's thread while holding the mListeners lock, so
     * addCallbackListener from another thread waits until they finish.
     */
    private fun postError(exception: Exception, id: Int = 0) {
        synchronized(mListeners) {
            if (mListeners.size > 0) {
                for (listener in mListeners) {
                    listener.onError(this, exception, id)
                }
            }
        }
    }

    @Throws(RemoteException::class)
    fun postMessage(id: Int) {
        synchronized(mListeners) {
            if (mListeners.size > 0) {
                for (listener in mListeners) {
                    listener.onMessage(this, id)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun processRequest(request: Request, client: Socket): Response {
        val response = Response(request)
        Log.e(TAG, "request method is ${request.method}")
        when (request.method) {
            "OPTIONS" -> {
                response.status = Response.STATUS_OK
                // Lists methods for the client; the server has no branch of its own for OPTIONS
                // requests beyond this reply.
                response.attributes = "Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\r\n"
            }

            "DESCRIBE" -> {
                val content = getSessionDescription()
                // The Content-Base uses the local address and port of this connection, which is
                // the address the client reached.
                val localAddress = client.localAddress
                response.attributes =
                    "Content-Base: rtsp://${localAddress.hostAddress}:${client.localPort}\r\n" +
                            "Content-Type: application/sdp\r\n"
                response.content = content
                response.status = Response.STATUS_OK
            }

            "SETUP" -> {
                // With srcPort 5000 the reply advertises server_port=5000-5001.
                val serverPorts = intArrayOf(srcPort, srcPort + 1)
                val pattern =
                    Pattern.compile("client_port=(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE)
                val transport = request.headers["transport"]
                // A missing Transport header throws here, and workerThread reports it with id 1
                // and replies 500.
                val matcher = pattern.matcher(transport!!)
                if (matcher.find()) {
                    val p1 = matcher.group(1)
                    val p2 = matcher.group(2)
                    Log.e(TAG, "SETUP matcher -> p1[$p1], p2[$p2]")
                    val clientRtpPort = p1?.toIntOrNull()
                    // The upper bound 65534 keeps clientRtpPort + 1, which is used for RTCP,
                    // within 65535.
                    if (clientRtpPort == null || clientRtpPort !in 1..65534) {
                        response.status = Response.STATUS_BAD_REQUEST
                        return response
                    }
                    // The same SSRC goes into the Transport header and into the RTCP sender, so
                    // both name one stream.
                    val ssrc = Random().nextInt()
                    response.attributes =
                        "Transport: RTP/AVP/UDP; unicast;" + "client_port=$p1-$p2;" + "server_port=${serverPorts[0]}-${serverPorts[1]};" + "ssrc=$ssrc;" + "mode=play\r\n" + "Session: 11875d20035702ca\r\n" + "Cache-Control: no-cache\r\n"
                    response.status = Response.STATUS_OK

                    this.rtpTransfer = RTPTransfer(this, rtpRcvPort, clientRtpPort, serverPorts[0])
                    this.rtpJob = scope.launch {
                        this@RTSPServer.rtpTransfer!!.start()
                    }

                    // rtcpTransfer is set only after start, senderReport and update return inside
                    // this job; until then TEARDOWN and stop() see it as null.
                    this.rtcpJob = scope.launch {
                        val transfer = RTCPTransfer(rtpRcvPort + 1, clientRtpPort + 1)
                        transfer.setSSRC(ssrc)
                        transfer.start()
                        transfer.senderReport()
                        transfer.update(1, 0, 0)
                        this@RTSPServer.rtcpTransfer = transfer
                    }
                } else if (transport!!.contains("/TCP", ignoreCase = true)) {
                    response.attributes = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n" + "Session: 11875d20035702ca\r\n" + "Cache-Control: no-cache\r\n"
                    response.status = Response.STATUS_OK

                    // Gets the RTSP client socket, so media shares the control connection.
                    this.rtpTcpTransfer = RTPTcpTransfer(this, rtpRcvPort, client)
                    this.rtpJob = scope.launch {
                        this@RTSPServer.rtpTcpTransfer!!.start()
                    }
                }
            }

            "PLAY" -> {
                val clientAddress = client.inetAddress
                val urlPrefix = "RTP-Info: url=rtsp://"
                // Joins the client's remote address with this server's local port.
                val rtpInfoUrl = urlPrefix + clientAddress.hostAddress + ":" + client.localPort + "/trackID=1;"
                val seqAndRange = "seq=0\r\n" + "range: npt=now-"
                // drops the last character of the info line
                val substring = (rtpInfoUrl + seqAndRange).substring(0, rtpInfoUrl.length + seqAndRange.length - 1)
                response.attributes = substring + "\r\n" + "Session: 1185d20035702ca\r\n"
                response.status = Response.STATUS_OK
            }

            "PAUSE" -> {
                // Only acknowledged; running transfers keep going.
                response.status = Response.STATUS_OK
            }

            "TEARDOWN" -> {
                // Closes the transfer sockets but does not cancel their jobs or end the connection
                // loop; the client keeps its session until it disconnects.
                response.status = Response.STATUS_OK
                rtpTransfer?.closeSocket()
                rtcpTransfer?.closeSocket()
                rtpTcpTransfer?.closeSocket()
            }
        }
        return response
    }

    // even port between 1024 and 65532
    private fun pickRandomRTPPort(): Int {
        // nextInt(32255) returns 0..32254, so index 0 gives 1024 and 32254 gives 65532, and
        // srcPort + 1 is at most 65533.
        val portIndex = Random().nextInt(32255)
        return portIndex * 2 + 1024
    }

    private fun getSessionDescription(): String {
        // Session id and version are both the current time in milliseconds.
        val sessionId = System.currentTimeMillis()
        val sessionVersion = sessionId
        // The rtpmap line maps payload type 33 to MP2T with a 90000 Hz clock, and
        // a=control:trackID=1 matches the trackID that PLAY returns in RTP-Info.
        return "v=0\r\n" + "o=- $sessionId $sessionVersion IN IP4 127.0.0.1\r\n" + "s=castsession\r\n" + "c=IN IP4 0.0.0.0\r\n" + "t=0 0\r\n" + "a=recvonly\r\n" +
                "m=video 0 RTP/AVP 33\r\n" + "a=range:0-\r\n" + "a=control:trackID=1\r\n" + "a=rtpmap:33 MP2T/90000\r\n"
    }

    fun addCallbackListener(listener: CallbackListener) {
        synchronized(mListeners) {
            // Duplicates are skipped by equality, so a listener added twice is notified once.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener)
            }
        }
    }

    /**
     * Returns at once; binding and accepting happen in requestListener on the IO scope.
     */
    fun serverStart() {
        requestJob = scope.launch {
            requestListener()
        }
    }

    /**
     * Sets the flag first so both loops stop at their next check, then closes the transfer
     * sockets, cancels the jobs and scope, and closes the server socket. Any exception is logged
     * and the remaining steps are skipped.
     */
    fun stop() {
        try {
            synchronized(isSocketClosed) {
                isSocketClosed = true
                Log.e(TAG, "stop, isSocketClosed: $isSocketClosed")
            }

            rtpTransfer?.closeSocket()
            rtcpTransfer?.closeSocket()
            rtpTcpTransfer?.closeSocket()

            // The nullness guards stand in for checking whether the lateinit jobs were assigned.
            if (rtpTransfer != null || rtpTcpTransfer != null) {
                rtpJob.cancel()
            }
            if (rtcpTransfer != null) {
                rtcpJob.cancel()
            }

            // requestJob is assigned by serverStart, so calling stop() before serverStart throws
            // here and is caught below.
            requestJob.cancel()
            scope.cancel()
            // Closing the server socket ends a waiting accept and frees the port.
            if (::mServer.isInitialized) mServer.close()
        } catch (e: Exception) {
            e.printStackTrace()
            OPENLOG.E(" Invoke cancel Jobs & close socket method trying to catch exception\r\n${Unit}")
        }
    }

    private fun requestListener() {
        try {
            // reuseAddress lets the port be bound again right after a previous server on it
            // closed. A bind failure is only logged, and no listener is told.
            mServer = ServerSocket()
            mServer.reuseAddress = true
            mServer.bind(InetSocketAddress(rtspPort))
        } catch (e: Exception) {
            e.printStackTrace()
            OPENLOG.E(" Invoke init mServer = ServerSocket() method trying to catch exception\r\n${Unit}")
            return
        }
        Log.e(TAG, "RTSP server listening on port ${mServer.localPort}")
        while (!Thread.interrupted() && !isSocketClosed) {
            // stop() closes mServer, which ends a waiting accept with an exception.
            val client: Socket = runCatching { mServer.accept() }.getOrNull() ?: break
            // Blocks until this client's session ends, so a second client waits in the accept
            // queue.
            workerThread(client)
        }
        // Closed once stopped, so a restarted server can bind the port again.
        mServer.close()
    }
}
