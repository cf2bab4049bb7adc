/*
 * Acts as the sink side of a Wi-Fi Display RTSP session. It connects over TCP to the source's
 * control port, answers the source's OPTIONS, GET_PARAMETER and SET_PARAMETER requests, and sends
 * its own OPTIONS, SETUP, PLAY, PAUSE and TEARDOWN requests. A second coroutine reads RTP
 * datagrams from a UDP port into the shared DataList.rtpListBuffer. A caller sets the target with
 * setServerAddress, registers an ICallBack, then calls startStream, which launches both coroutines
 * on one IO scope. The control coroutine blocks in onReceiveClientData and dispatches on each
 * message's first token to handlers that write through mBufferWriter, sharing mNextCSeq,
 * mPlaySession, mState and mPlayState with the PLAY and PAUSE coroutines. stopStream or a failure
 * ends everything through abort, which sends TEARDOWN, then cancels the scope and closes both
 * sockets.
 */
package com.sylavik.miracast.rtsp

import android.util.Log
import com.sylavik.miracast.ICallBack
import com.sylavik.miracast.data.DataList
import com.sylavik.miracast.data.rtpPacket
import com.sylavik.miracast.utils.getInetAddressesOfP2P
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * rtpPort is both the UDP port rcvSocket binds at construction and the port advertised to the
 * source in the GET_PARAMETER reply and the SETUP Transport header. An instance serves one
 * session: after abort its scope is cancelled, rcvSocket is closed and mState no longer equals
 * STATE_STARTED, so a later startStream runs nothing.
 */
class RTSPClient(rtpPort: Int) {

    /**
     * Target of the control connection. Within this class only host and port are read.
     */
    data class Parameters constructor(
        var host: String? = null,
        var path: String? = null,
        var port: Int = 0,
        var localhost: String? = null
    )

    companion object {
        const val TAG = "RTSPClient"
        /**
         * Pattern for the Date header in appendCommonResponse. It is formatted with Locale.US, so
         * day and month names stay English whatever the device locale is.
         */
        const val DATE_FORMAT = "EEE, MMM dd yyyy hh:mm:ss z"
    }

    //rtsp client state codes
    private val STATE_CONNECTING = 0
    /**
     * mState and mPlayState both take these constants, but each gives them its own meaning,
     * described at the two fields.
     */
    private val STATE_CONNECTED = 1
    private val STATE_STARTED = 2
    private val STATE_PAUSED = 3
    /**
     * Set to STATE_CONNECTED once PLAY is written and to STATE_STARTED after PAUSE. Either value
     * ends the reply-header loop in onReceiveClientData.
     */
    private var mPlayState = 0

    /**
     * Created in tryConnection. Until then every write through these fields is skipped by the safe
     * calls, and nothing reaches the source.
     */
    private var mBufferedReader: BufferedReader? = null
    internal var mBufferWriter: BufferedWriter? = null  //For send messages to server
    /**
     * startStream proceeds only while this is STATE_STARTED, and stopStream acts only while it is
     * not. So stopStream before startStream does nothing, and a second startStream after the first
     * has begun does not reconnect.
     */
    private var mState = STATE_STARTED //Initially 2
    private var mCSeq = 0
    /**
     * CSeq for requests the sink starts itself. It starts at 1 and goes up after each such
     * request. Replies to the source's requests echo the source's CSeq instead.
     */
    private var mNextCSeq = 1
    private lateinit var mSocket: Socket
    /**
     * Session id taken from the SETUP reply by sendPlay(url, session). It is reused by later PLAY,
     * PAUSE and TEARDOWN requests, and TEARDOWN resets it.
     */
    private var mPlaySession: String = ""
    internal var mParameters: Parameters? = null
    /**
     * Set when a 200 reply contains the source marker string. It decides when PLAY follows the
     * SETUP reply and which line ends GET_PARAMETER parsing.
     */
    private var mWfdSource = false
    private var iCallBack: ICallBack? = null
    /**
     * UDP socket bound to rtpPort. It is read only by rtpRecvJob and closed by stopScope.
     */
    private val rcvSocket: DatagramSocket
    /**
     * The jobs are kept so that stopScope can cancel each one.
     */
    private var playJob: Job? = null
    private var pauseJob: Job? = null
    private var rtpRecvJob: Job? = null
    private var connectionJob: Job? = null
    private var localRTPPort = 0

    /**
     * Defaults to port 7236 and path "/" until setServerAddress overrides host and port.
     * startStream copies it into mParameters.
     */
    private val mTemParameters: Parameters by lazy { Parameters().also { it.port = 7236; it.path = "/" } }
    // The control reader and the RTP receiver block their threads, so PLAY and PAUSE need the IO
    // pool to run alongside them.
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * DatagramSocket(rtpPort) throws if the port cannot be bound, so construction fails there. The
     * 6000 ms soTimeout lets a blocked receive give up after 6 s without data.
     */
    init {
        Log.e(TAG, "inital RTSPClient")
        localRTPPort = rtpPort
        rcvSocket = DatagramSocket(rtpPort).apply {
            receiveBufferSize = 1024 * 1024
            soTimeout = 6000
        }
        // The receive buffer size is read back because the size set is only a hint to the OS, and
        // the granted size may differ.
        val receiveBufferSize: Int = rcvSocket.receiveBufferSize
        if (DataList.rtpListBuffer.isNotEmpty())
            Log.e(TAG, "rtpListBuffer is not empty, need clear")

        // The shared buffer is emptied so that it holds only packets received by this instance.
        DataList.rtpListBuffer.clear()
        Log.e(TAG, "receiveBufferSize: $receiveBufferSize")
    }

    /**
     * Must be called before startStream, which throws while host is still null. If port is not set
     * here, it stays at 7236.
     */
    fun setServerAddress(host: String, port: Int) {
        mTemParameters.apply {
            this.port = port
            this.host = host
        }
    }

    /**
     * Launches two independent coroutines. One runs the RTSP control exchange and the other
     * receives RTP. Either one calls callCallback when it ends.
     */
    fun startStream() {
        if (mTemParameters.host == null)
            throw IllegalStateException(" setServerAddress(String, Int) has not been called or host is null")
        connectionJob = scope.launch {
            Log.e(TAG, "connectionJob start")
            // Guard against a repeated start. The state leaves STATE_STARTED immediately below, so
            // only the first call goes on to connect.
            if (mState != STATE_STARTED) return@launch
            mState = STATE_CONNECTED
            // The session works from a copy, so mParameters gets the host and port as they were at
            // start.
            mParameters = mTemParameters.copy()
            try {
                mState = STATE_CONNECTING
                tryConnection()
            } catch (e: Exception) {
                Log.e(TAG, "tryConnection excetion:")
                e.printStackTrace()
                // Any exception that escapes tryConnection ends the session through abort. This
                // sends TEARDOWN if possible and then stops the scope.
                abort()
                if (e is ConnectException)
                    callbackInvokeThrowRE("notifyConnectionRefused()") {}
                else if (e is SocketTimeoutException)
                    callbackInvokeThrowRE("notifyConnectionRefused()") {}
            }
        }
        rtpRecvJob = scope.launch {
            Log.e(TAG, "rtpRecvJob start")
            while (isActive) {
                try {
                    // A new array is allocated for each datagram, so the array handed to rtpPacket
                    // is never reused by a later receive. Bytes of a datagram beyond 1400 are
                    // dropped by the socket.
                    var buffer = ByteArray(1400)
                    val dp = DatagramPacket(buffer, buffer.size)
                    // Blocks until a datagram arrives. After 6 s of silence a
                    // SocketTimeoutException is caught below and breaks the loop, as does the
                    // close in stopScope, so reception ends either way.
                    rcvSocket.receive(dp)
                    // dp.data is always the whole 1400-byte array, and dp.length tells how many
                    // bytes are valid. For example, a 1328-byte datagram gives length 1328 in a
                    // 1400-byte array.
                    DataList.rtpListBuffer.add(
                        rtpPacket(
                            dp.data,
                            dp.length
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "rcvSocket receive exception:")
                    e.printStackTrace()
                    break
                }
            }
            Log.e(TAG, "call notifyConnection")
            // Reached once reception stops, whether from a timeout, a close or another error.
            callCallback()
        }
    }

    /**
     * Opens the TCP control connection, then stays inside onReceiveClientData until the source
     * closes the stream or a read fails. IOExceptions are handled here and end with callCallback
     * rather than abort.
     */
    internal suspend fun tryConnection() {
        mCSeq = 0
        try {
            val p2pInetAddress = getInetAddressesOfP2P()
            p2pInetAddress?.let {
                Log.e(TAG, "p2p0 ip: ${p2pInetAddress.hostAddress}")
                // When a local P2P address is found, the socket is bound to it with local port 0,
                // meaning any free port, so the connection leaves from that interface. This
                // constructor connects without the 5 s limit of the other branch.
                mSocket = Socket(mParameters?.host, mTemParameters.port, p2pInetAddress, 0)
            } ?: run {
                Log.e(TAG, "p2pInetAddress is null")
                mSocket = Socket().apply {
                    // Without a local address, the connection uses default routing and a 5000 ms
                    // connect timeout.
                    connect(
                        mParameters?.let { InetSocketAddress(it.host, it.port) },
                        5000
                    )
                }
            }
            mBufferedReader = BufferedReader(InputStreamReader(mSocket.getInputStream()))
            mBufferWriter = BufferedWriter(OutputStreamWriter(mSocket.getOutputStream()))

            if (!mSocket.isConnected) {
                Log.e(TAG, "Socket Not Connected")
                return
            }
            // Blocks for the whole session, because it reads until the input stream ends.
            onReceiveClientData()
            callCallback()
        } catch (e: IOException) {
            Log.e(TAG, "connect exception:")
            e.printStackTrace()
            callCallback()
        }
    }

    /**
     * Main read loop. It returns the last RTSP status code parsed, or -1 if none was parsed or any
     * exception occurred. A malformed CSeq or status number also lands in the catch and gives -1.
     */
    private fun onReceiveClientData(): Int {
        var reply_code: Int = -1

        Log.e(TAG, "onReceiveClientData start")
        try {
            var line:String?
            while (mBufferedReader?.readLine().also { line = it } != null) {
                outputLines(line)
                val tokens = StringTokenizer(line)
                if (!tokens.hasMoreTokens()) {
                    continue
                }
                // The first token picks the handler. For example, "OPTIONS * RTSP/1.0" gives
                // "OPTIONS", while "RTSP/1.0 200 OK" gives "RTSP/1.0", which matches the response
                // branch.
                val mLastMsg = tokens.nextToken()
                if (mLastMsg.equals("OPTIONS")) {
                    Log.e(TAG, "Received OPTIONS M1 Request from src")
                    var cseq:String?
                    do {
                        // Header lines are skipped until the CSeq line. The end of the stream
                        // returns at once. For example, "CSeq: 2" is split into "CSeq:" and "2",
                        // giving 2.
                        cseq = mBufferedReader?.readLine() ?: return reply_code
                    } while (!(cseq != null && cseq.contains("CSeq")))
                    val tokenscseq = StringTokenizer(cseq)
                    tokenscseq.nextToken()
                    val cseqStr = tokenscseq.nextToken()
                    onOptionRequest(cseqStr.toInt())
                } else if (mLastMsg.equals("GET_PARAMETER")) {
                    var cseq = "0"
                    var session = ""
                    Log.e(TAG, "get request GET_PARAMETER M3/M16 from src")
                    var lastline: String?
                    do {
                        lastline = mBufferedReader?.readLine() ?: return reply_code
                        // A Session header is captured only if it comes before CSeq. Lines after
                        // CSeq are read by onGetParameterRequest.
                        if (lastline != null && lastline.contains("Session")) {
                            val tokensSession = StringTokenizer(lastline)
                            tokensSession.nextToken()
                            session = tokensSession.nextToken()
                        }
                    } while (!(lastline != null && lastline.contains("CSeq")))
                    val tokenscseq = StringTokenizer(lastline)
                    tokenscseq.nextToken()
                    cseq = tokenscseq.nextToken()
                    onGetParameterRequest(cseq.toInt(),session)
                }
                else if (mLastMsg.contains("RTSP/")) {
                    Log.e(TAG, "on RESPONSE from src")
                    val tokenStr = tokens.nextToken()
                    // The second token is the status code. For example, "RTSP/1.0 200 OK" gives
                    // 200.
                    reply_code = tokenStr.toInt()
                    if (reply_code == 200) {
                        var m5_M6_Flag: Boolean = false
                        var sessionInfo = ""
                        do {
                            line = mBufferedReader?.readLine()
                            outputLines(line)
                            if (line != null && line!!.contains("Session")) {
                                val tokensSession = StringTokenizer(line)
                                tokensSession.nextToken()
                                sessionInfo = tokensSession.nextToken()
                                // Parameters after the id are cut off. For example, "Session:
                                // abc123;timeout=30" yields "abc123".
                                if (sessionInfo.contains(";")) {
                                    sessionInfo = sessionInfo.substring(
                                        0,
                                        sessionInfo.indexOf(";")
                                    )
                                }
                                // This case is reached when the Transport line came first and PLAY
                                // was held back for a flagged source. The session id now completes
                                // it.
                                if (m5_M6_Flag) {
                                    sendPlay(makeSetupURI(), sessionInfo)
                                    break
                                }
                            }
                            if (line != null && line!!.contains("MSMiracastSource")) {
                                mWfdSource = true
                            }
                            // server_port appears in the Transport header of the SETUP reply (M6).
                            // If Session came earlier, PLAY goes out here with that id. If not, an
                            // unflagged source gets PLAY with an empty session, while a flagged
                            // source waits for the Session line.
                            if (line != null && line!!.contains("server_port")) {
                                Log.e(TAG, "on M6 Response from src")

                                //If it's a wfd source, we only send play when we get its session id -_-
                                if (!mWfdSource) {
                                    sendPlay(makeSetupURI(), sessionInfo)
                                } else if (sessionInfo.isNotEmpty()) {
                                    sendPlay(makeSetupURI(), sessionInfo)
                                }
                                m5_M6_Flag = true
                            } else if (line != null && line!!.contains("Range")) {
                                Log.e(TAG, "on M7 Response from src")
                            } else if (line != null && line!!.contains("close")) {
                                Log.e(TAG, "on M8 Response from src")
                                callbackInvokeThrowRE("onRtspUpdate(false)") {}
                            }
                        } while (!(line == null || mPlayState == STATE_CONNECTED || mPlayState == STATE_STARTED || (
                                line != null && line!!.contains("Public")
                            )))
                    } else {
                        // Any status other than 200 ends the session and returns that code.
                        stopStream()
                        callbackInvokeThrowRE("notifyConnectionRefused()") {}
                        Log.e(TAG, "onReceiveClientData end, reply_code:$reply_code")
                        return reply_code
                    }
                } else if (mLastMsg.equals("SET_PARAMETER")) {
                    Log.e(TAG, "SET_PARAMETER from src")
                    var cseq:String?
                    do {
                        cseq = mBufferedReader?.readLine() ?: return reply_code
                    } while (!(cseq != null && cseq.contains("CSeq")))
                    val tokenscseq = StringTokenizer(cseq)
                    tokenscseq.nextToken()
                    val cseqStr = tokenscseq.nextToken()
                    onSetParameterRequest(cseqStr.toInt())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "onReceiveClientData exception:")
            e.printStackTrace()
            Log.e(TAG, "onReceiveClientData end")
            return -1
        }
        return reply_code
    }

    /**
     * Reads the SET_PARAMETER body after the CSeq line. It acts on the first trigger or rtp-ports
     * line it finds, and each branch sends the 200 reply before its follow-up request. If neither
     * kind of line appears, it reads until end of stream and sends no reply.
     */
    private fun onSetParameterRequest(cseq: Int) {
        Log.e(TAG, "onSetParameterRequest() CSeq:" + cseq)
        var lastline:String?
        while (mBufferedReader?.readLine().also { lastline = it } != null) {
            // The trigger method selects M5 SETUP, M8 TEARDOWN, M9 PAUSE or M7 PLAY. A trigger
            // line naming none of these is skipped.
            if (lastline!!.contains("wfd_trigger_method")) {
                //M5 Request
                if (lastline!!.contains("SETUP")) {
                    Log.e(TAG, "on wfd SETUP(M5 Request)")
                    onSetParameterResponse(cseq)
                    sendSetup(makeSetupURI())
                    break
                } else if (lastline!!.contains("TEARDOWN")) {
                    Log.e(TAG, "on wfd TEARDOWN(M8 Request)")
                    onSetParameterResponse(cseq)
                    stopStream()
                    break
                } else if (lastline!!.contains("PAUSE")) {
                    Log.e(TAG, "on wfd PAUSE(M9 Request)")
                    onSetParameterResponse(cseq)
                    sendPause()
                    break
                } else if (lastline!!.contains("PLAY")) {
                    Log.e(TAG, "on wfd PLAY(M7 request)")
                    onSetParameterResponse(cseq)
                    sendPlay()
                    break
                }
            }
            // The M4 request carries the negotiated parameters and only needs a 200 reply.
            if (lastline!!.contains("wfd_client_rtp_ports: ")) {
                Log.e(TAG, "on wfd M4 Request")
                onSetParameterResponse(cseq)
                break
            }
        }
    }

    /**
     * Stores the session id for later PAUSE, PLAY and TEARDOWN requests. It runs on the reader
     * thread, so an IOException here propagates out of onReceiveClientData.
     */
    private fun sendPlay(url: String, session: String) {
        mPlaySession = session
        var request = "PLAY $url RTSP/1.0\r\n"
        request = appendCommonResponse(request, mNextCSeq)
        request += "Session: $session\r\n"
        request += "\r\n"
        Log.e(TAG, "===== sendPlay 1 Send M7 Request =====")
        mBufferWriter?.write(request)
        mBufferWriter?.flush()
        // Setting mPlayState to STATE_CONNECTED is what ends the reply-header loop in
        // onReceiveClientData.
        mNextCSeq++
        mPlayState = STATE_CONNECTED
    }

    /**
     * Sends PLAY from a coroutine, so the reader returns at once to its loop. The request uses the
     * stored mPlaySession and the current makeSetupURI.
     */
    private fun sendPlay() {
        playJob = scope.launch {
            Runnable {
                Log.e(TAG, "===== sendPlay Send M7 Request =====")
                var request = "PLAY " + makeSetupURI() + " RTSP/1.0\r\n"
                request = appendCommonResponse(request, mNextCSeq)
                request += "Session: $mPlaySession\r\n"
                request += "\r\n"
                try {
                    mBufferWriter?.write(request)
                    mBufferWriter?.flush()
                } catch (e: IOException) {
                    Log.e(TAG, "sendPlay() request exception:")
                    e.printStackTrace()
                }
                synchronized(mNextCSeq) { mNextCSeq += 1 }
                mPlayState = STATE_CONNECTED
                callbackInvokeThrowRE("onRtspStateChanged(PLAYER_STATE_PLAYING)") {}
            }.run()
        }
    }

    /**
     * Sends PAUSE with the stored session. It marks mState paused, so a later stopStream aborts,
     * and sets mPlayState to STATE_STARTED.
     */
    private fun sendPause() {
        pauseJob = scope.launch {
            Runnable {
                var request = "PAUSE "
                request += makeSetupURI()
                request += " RTSP/1.0\r\n"
                request = appendCommonResponse(request, mNextCSeq)
                request += "Session: $mPlaySession\r\n"
                request += "\r\n"
                try {
                    mBufferWriter?.write(request)
                    mBufferWriter?.flush()
                } catch (e: IOException) {
                    Log.e(TAG, "sendPause exception:")
                    e.printStackTrace()
                }
                mState = STATE_PAUSED
                synchronized(mNextCSeq) { mNextCSeq += 1 }
                callbackInvokeThrowRE("onRtspStateChanged(PLAYER_STATE_PAUSE)") {}
                mPlayState = STATE_STARTED
            }.run()

        }
    }

    /**
     * With mState at its initial STATE_STARTED this does nothing. After startStream has moved
     * mState to STATE_CONNECTING, it runs abort.
     */
    fun stopStream() {
        if (mState != STATE_STARTED) {
            mState = STATE_PAUSED
            abort()
        }
    }

    /**
     * callCallback waits up to about 10 s for this to be set before it gives up on notifying.
     */
    fun registerCallback(callback: ICallBack?) {
        this.iCallBack = callback
    }

    /**
     * Write failures propagate, so abort can log them and still go on to stopScope.
     */
    @Throws(IOException::class)
    private fun sendTeardown() {
        var request = "TEARDOWN "
        request += makeSetupURI()
        request += " RTSP/1.0\r\n"
        request = appendCommonResponse(request, mNextCSeq)
        request += "Session: $mPlaySession\r\n"
        request += "\r\n"
        mBufferWriter?.write(request)
        mBufferWriter?.flush()
        mNextCSeq++
        mPlaySession = ""
    }

    /**
     * The Transport header names localRTPPort, the port rcvSocket listens on. For example, port
     * 15550 gives "client_port=15550".
     */
    @Throws(IOException::class)
    private fun sendSetup(url: String?) {
        Log.e(TAG, "sendSetup url is $url")
        if (url != null) {
            var request = "SETUP $url RTSP/1.0\r\n"
            request = appendCommonResponse(request, mNextCSeq)
            request += "Transport: RTP/AVP/UDP;unicast;client_port=$localRTPPort\r\n\r\n"
            Log.e(TAG, "Send setup response:$request")
            mBufferWriter?.write(request)
            mBufferWriter?.flush()
        }
        mNextCSeq++
        callbackInvokeThrowRE("onRtspStateChanged(PLAYER_STATE_PLAYING)") {}
    }

    internal fun makeSetupURI(): String {
        return "rtsp://" + (mParameters?.host ?: run {
            throwIllegalStateException("Host is not avaliable !")
        }) + "/wfd1.0/streamid=0"
    }

    /**
     * A 200 reply that echoes the source's CSeq, with no body.
     */
    private fun onSetParameterResponse(cseq: Int) {
        var request = "RTSP/1.0 200 OK\r\n"
        request = appendCommonResponse(request, cseq)
        request += "\r\n"
        Log.e(TAG, "Response:$request")
        mBufferWriter?.write(request)
        mBufferWriter?.flush()
    }

    /**
     * Answers M3, which asks for parameters, or M16, a bare keep-alive. The body starts with fixed
     * video, audio and RTP-port lines, then gets a fixed answer for each known parameter name the
     * source lists. The body is sent only if at least one line matched.
     */
    private fun onGetParameterRequest(cseq: Int = 0, session: String) {
        Log.e(TAG, "Cseq: $cseq Session: $session")
        val request = StringBuffer("")
        var hasContent = false
        request.append("wfd_video_formats: ")
        request.append("78 00 01 01 00008000 00000000 00000000 00 0000 0000 00 none none\r\n")
        request.append("wfd_audio_codecs: ")
        request.append("LPCM 00000001 00, AAC 00000001 00, AC3 00000000 00\r\n")
        request.append("wfd_client_rtp_ports: ")
        request.append("RTP/")
        request.append("AVP/")
        request.append("UDP;")
        request.append("unicast ")
        // For example, rtpPort 15550 produces "RTP/AVP/UDP;unicast 15550 0 mode=play".
        request.append("$localRTPPort 0")
        request.append(" mode=play\r\n")

        //The last line will be null,if not,will be blocked
        var lastline:String?
        while (mBufferedReader?.readLine().also { lastline = it }
                .also { outputLines(" ===== read lines : [$lastline]") } != null) {
            // Each line read is checked against every name. Answers are appended in the order the
            // source lists the names, and a line matching none adds nothing.
            if (lastline!!.contains("wfd_content_protection")) {
                hasContent = true
                request.append("wfd_content_protection: none\r\n")
            }
            if (lastline!!.contains("wfd_uibc_capability")) {
                hasContent = true
                request.append("wfd_uibc_capability: none\r\n")
            }
            if (lastline!!.contains("wfd_display_edid")) {
                hasContent = true
                request.append("wfd_display_edid: none\r\n")
            }
            if (lastline!!.contains("wfd_connector_type")) {
                hasContent = true
                request.append("wfd_connector_type: 07\r\n")
            }
            if (lastline!!.contains("wfd_coupled_sink")) {
                hasContent = true
                request.append("wfd_coupled_sink: none\r\n")
            }
            if (lastline!!.contains("wfd2_rotation_capability")) {
                hasContent = true
                request.append("wfd2_rotation_capability: none\r\n")
            }
            if (lastline!!.contains("wfd2_video_formats")) {
                hasContent = true
                request.append("wfd2_video_formats: none\r\n")
            }
            if (lastline!!.contains("wfd2_audio_codecs")) {
                hasContent = true
                request.append("wfd2_audio_codecs: none\r\n")
            }
            if (lastline!!.contains("wfd2_video_stream_control")) {
                hasContent = true
                request.append("wfd2_video_stream_control: none\r\n")
            }
            if (lastline!!.contains("wfd_idr_request_capability")) {
                hasContent = true
                request.append("wfd_idr_request_capability: none\r\n")
            }
            if (lastline!!.contains("intel_friendly_name")) {
                hasContent = true
                request.append("intel_friendly_name: metrocast\r\n")
            }
            if (lastline!!.contains("intel_sink_manufacturer_name")) {
                hasContent = true
                request.append("intel_sink_manufacturer_name: samplevendor\r\n")
            }
            if (lastline!!.contains("intel_sink_model_name")) {
                hasContent = true
                request.append("intel_sink_model_name: metrocast\r\n")
            }
            if (lastline!!.contains("intel_sink_version")) {
                hasContent = true
                request.append("intel_sink_version: metrocast\r\n")
            }
            if (lastline!!.contains("intel_sink_device_URL")) {
                hasContent = true
                request.append("intel_sink_device_URL: http://vendor.example\r\n")
            }
            if (lastline!!.contains("microsoft_latency_management_capability")) {
                hasContent = true
                request.append("microsoft_latency_management_capability: none\r\n")
            }
            if (lastline!!.contains("microsoft_format_change_capability")) {
                hasContent = true
                request.append("microsoft_format_change_capability: supported\r\n")
            }
            if (lastline!!.contains("microsoft_diagnostics_capability")) {
                hasContent = true
                request.append("microsoft_diagnostics_capability: none\r\n")
            }
            if (lastline!!.contains("microsoft_cursor")) {
                hasContent = true
                request.append("microsoft_cursor: none\r\n")
            }
            if (lastline!!.contains("microsoft_rtcp_capability")) {
                hasContent = true
                request.append("microsoft_rtcp_capability: none\r\n")
            }
            if (lastline!!.contains("microsoft_video_formats")) {
                hasContent = true
                request.append("microsoft_video_formats: 000000000fff\r\n")
            }
            if (lastline!!.contains("microsoft_max_bitrate")) {
                hasContent = true
                request.append("microsoft_max_bitrate: 10000000\r\n")
            }
            if (lastline!!.contains("microsoft_multiscreen_projection")) {
                hasContent = true
                request.append("microsoft_multiscreen_projection: none\r\n")
            }
            if (lastline!!.contains("microsoft_audio_mute")) {
                hasContent = true
                request.append("microsoft_audio_mute: none\r\n")
            }
            if (lastline!!.contains("microsoft_color_space_conversion")) {
                hasContent = true
                request.append("microsoft_color_space_conversion: none\r\n")
            }
            // Reading stops at the parameter the source lists last: the rtp-ports line for an
            // unflagged source, or the color-space line for a flagged one. That line's answer has
            // already been appended.
            if ((lastline!!.contains("wfd_client_rtp_ports") && !mWfdSource) || (lastline!!.contains("microsoft_color_space_conversion") && mWfdSource)) {
                hasContent = true // if it's a wfd source, last line is 'microsoft_color_space_conversion'
                break
            }
            // A Session header marks a keep-alive with no parameter list, so reading stops here.
            if (lastline!!.contains("Session:")) {
                break
            }
            // With a session given only one line is read; without one, reading goes on
            if (session.length > 0) {
                break
            }
        }
        val response: String
        // For example, a list with three known names gives the fixed lines plus three answers,
        // with Content-Length set to their character count. That count equals the byte count
        // because every line is ASCII.
        if (hasContent) {
            response = StringBuilder().append(appendCommonResponse("RTSP/1.0 200 OK\r\n", cseq))
                .append("Content-Type: text/parameters\r\n")
                .append("Content-Length: " + request.length + "\r\n").append("\r\n")
                .append(request).toString()
            Log.e(TAG, "====== Response to M3 Request ======")
        } else {
            // No name matched, so the reply is a bare 200. This is the M16 keep-alive answer.
            response = appendCommonResponse("RTSP/1.0 200 OK\r\n", cseq) + "\r\n"
            Log.e(TAG, "======= Response to M16 Request =====")
        }
        Log.e(TAG, "Response: $response")
        mBufferWriter?.write(response)
        mBufferWriter?.flush()
    }

    /**
     * Replies to M1 and then always sends the sink's own OPTIONS (M2), even if the reply write
     * failed.
     */
    private fun onOptionRequest(cseq: Int) {
        try {
            var request = "RTSP/1.0 200 OK\r\n"
            request = appendCommonResponse(request, cseq)
            request += "Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER\r\n"
            request += "\r\n"
            Log.e(TAG, "onOptionRequest send M1 response")
            mBufferWriter?.write(request)
            mBufferWriter?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "onOptionRequest send M1 response exception:")
            e.printStackTrace()
        }
        sendM2()
    }

    /**
     * Its reply arrives as an RTSP response carrying a Public header, which the response branch of
     * onReceiveClientData uses to end its header loop.
     */
    private fun sendM2() {
        var request = "OPTIONS * RTSP/1.0\r\n"
        request = appendCommonResponse(request, mNextCSeq)
        request += "Require: org.wfa.wfd1.0\r\n"
        request += "\r\n"
        try {
            mBufferWriter?.write(request)
            mBufferWriter?.flush()
            Log.e(TAG, "sendM2 Request: ")
            Log.e(TAG, "" + request)
            // The CSeq advances only when the write succeeds, so a failed M2 leaves the number for
            // the next request.
            mNextCSeq++
        } catch (e: Exception) {
            Log.e(TAG, "sendM2 Request exception:")
            e.printStackTrace()
        }
    }

    /**
     * Adds the Date and User-Agent headers, and CSeq only when cseq is greater than 0. A source
     * request numbered 0, or the default argument, therefore gets no CSeq header.
     */
    internal fun appendCommonResponse(response: String, cseq: Int = 0): String {
        var response = response
        val d = Date()
        val sdf = SimpleDateFormat(DATE_FORMAT, Locale.US)
        response += "Date: " + sdf.format(d) + "\r\n"
        response += "User-Agent: stagefright/1.2 (Linux;Android 5.1)\r\n"
        if (cseq > 0) {
            response += "CSeq: " + cseq + "\r\n"
        } else {
            Log.e(TAG, "appendCommonResponse Add response head: ")
            Log.e(TAG, "" + response)
        }
        return response
    }

    /**
     * Cancels every job and then the scope, so later sendPlay or sendPause launches on it do not
     * run. It then closes rcvSocket, which makes a blocked receive throw and ends the RTP loop.
     */
    private fun stopScope(){
        connectionJob?.cancel();
        rtpRecvJob?.cancel();
        pauseJob?.cancel();
        playJob?.cancel();
        scope.cancel();
        rcvSocket.close()
        // Closing the control socket also ends a read blocked on it.
        if (::mSocket.isInitialized) mSocket.close()
    }

    /**
     * stopScope runs after TEARDOWN, whether or not it could be written. The state and the update
     * callback are set either way.
     */
    private fun abort() {
        // TEARDOWN has to go out before stopScope, because stopScope closes the control socket
        // that it is written to.
        try {
            sendTeardown()
        } catch (e: Exception) {
            Log.e(TAG, "abort send TEARDOWN request exception:")
            e.printStackTrace()
        }
        stopScope()
        mState = STATE_PAUSED
        callbackInvokeThrowRE("onRtspUpdate(false)") {}
    }

    /**
     * Used by makeSetupURI so that a missing host fails with a clear message.
     */
    internal fun throwIllegalStateException(param: String) {
        throw IllegalStateException(param)
    }

    private fun outputLines(string: String?) {
        Log.e(TAG, "Read lines from the socket: [" +string+"]")
    }

    /**
     * Runs invoke and logs any exception under functionName, so a failing callback does not break
     * the control or RTP loop that calls it.
     */
    internal fun callbackInvokeThrowRE(functionName: String, invoke: () -> Unit) {
        try {
            invoke()
        } catch (e: Exception) {
            Log.e(TAG, "callback $functionName exception:")
            e.printStackTrace()
        }
    }

    /**
     * Both the control coroutine and the RTP coroutine call this when they end. With i starting at
     * 10, the post-decrement allows 10 waits of 1000 ms. If no callback has been registered by
     * then, notifyConnection is not called.
     */
    internal suspend fun callCallback() {
        var i = 10
        while (iCallBack == null && (i-- > 0)) {
            Log.e(TAG, "callCallback iCallBack is null, wait...")
            delay(1000)
        }
        this.iCallBack?.notifyConnection(false)
    }

}
