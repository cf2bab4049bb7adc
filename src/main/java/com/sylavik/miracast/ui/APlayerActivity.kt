/*
 * Plays a cast stream inside an Android activity: H.264 packets and audio packets are taken from
 * the shared lists in DataList, video is decoded by MediaCodec onto a SurfaceView and audio is
 * written to a streaming AudioTrack. onCreate builds the view, starts the audio loop at once and
 * binds AirplayMainService, which reports disconnects and surface state through the ICallBack
 * stub. When the surface exists and synchronous mode is in use, one coroutine feeds packets to the
 * decoder and another drains rendered frames. The drain loop also updates the pts that the audio
 * loop syncs against. mutex keeps the drain loop out while the decoder is rebuilt from a new
 * SPS/PPS. isStopped ends every loop, and stopDecoder sets it once before it releases the codec,
 * the track, the coroutine scope and the service binding.
 */
package com.sylavik.miracast.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Point
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import com.sylavik.HassApp
import com.sylavik.cloud.tpl.TplManager
import com.sylavik.miracast.ICallBack
import com.sylavik.miracast.ICommonInterface
import com.sylavik.miracast.R
import com.sylavik.miracast.StartApp
import com.sylavik.miracast.data.AirplayErrorValues
import com.sylavik.miracast.data.AudioPacket
import com.sylavik.miracast.data.DataList
import com.sylavik.miracast.data.HandleValue
import com.sylavik.miracast.data.UIStaticValue
import com.sylavik.miracast.data.VideoPacket
import com.sylavik.miracast.dialog.LottieAlertDialog
import com.sylavik.miracast.services.AirplayMainService
import com.sylavik.miracast.utils.H264SpsParser
import com.sylavik.miracast.utils.OPENLOG
import com.sylavik.miracast.utils.createDialogBuilder

import java.io.IOException
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 空中播放的模块
 */
class APlayerActivity : CommonActivity() {

    /**
     * Polled by the audio, input and output loops. Only stopDecoder sets it, and nothing in this
     * class clears it, so teardown is one-way.
     */
    var isStopped: Boolean = false

    /** 是否开启异步模式 */
    var useAsyncMode = false

    /** 视频视图  */
    private lateinit var videoLayout: FrameLayout

    /**
     * Its holder supplies the Surface the decoder renders to. Its layout params are replaced on
     * the main thread to fit the video's aspect ratio.
     */
    lateinit var mSurfaceView: SurfaceView

    /** 是否停止投屏视频  */
    var isFinish: Boolean = false

    /** surface播放视图  */
    private lateinit var mSurfaceHolder: SurfaceHolder

    /** 映屏控制服务  */
    var mCommonService: ICommonInterface? = null

    /** 视频宽度  */
    private var width: Int = 0

    /** 视频高度  */
    private var height: Int = 0

    /** 视频播放器  */
    private var mediaCodec: MediaCodec? = null

    /**
     * Built on mVideoDecoderHandlerThread only in async mode. The codec callbacks are delivered on
     * this handler.
     */
    private var mVideoDecoderHandler: Handler? = null

    private val mVideoDecoderHandlerThread = HandlerThread("VideoDecoder")

    /**
     * Job of the audio loop started in initAudioDecoder.
     */
    private var audioJob: Job? = null

    /**
     * Input loop. If it is still active when the surface is created again, no second pair of loops
     * is launched.
     */
    private var videoJob: Job? = null

    /**
     * Output loop that drains decoded frames under mutex.
     */
    var videoOutJob: Job? = null

    /**
     * Video width, first taken from the SPS. rotateScreen overwrites it with the codec output
     * format, unless videosize holds a positive size.
     */
    var mediaW: Int = 0

    var mediaH: Int = 0

    /**
     * Stays -1 until the first packet reaches a decoder input buffer. That packet is queued with
     * pts 0 and later packets keep their own pts.
     */
    private var firstpts: Long = -1

    private var startMs: Long = -1

    private var last_pts: Long = -1

    /**
     * Time of the last back press that showed the exit toast, in milliseconds.
     */
    private var lastTimeKeyEvent: Long = 0

    /**
     * presentationTimeUs of the last rendered frame. A value of -1 turns off audio sync in
     * decodeAudio.
     */
    private var out_pts: Long = -1

    /**
     * Width and height from the latest parsed SPS. Zeros mean that no SPS has been parsed yet.
     */
    var videosize: IntArray = intArrayOf(0, 0)

    /**
     * Read from HassApp in initView and only logged in this class.
     */
    private var mediacodec_reset: String = "off"

    private var tpl_mc_reset: String = "0"

    /**
     * Held by the output loop around each drain and by the input loop around decoder rebuilds.
     * decodeVideo itself runs without it.
     */
    val mutex = Mutex()

    /**
     * Created in onCreate only when async mode survives the SDK check, then passed to setCallback
     * in initVideoDecoder.
     */
    private var mediaCallback: MediaCodec.Callback? = null

    /** 没有接受到视频帧时 显示  */
    lateinit var mPrepareView: View

    /**
     * While true, surfaceCreated returns before it schedules anything or starts any loop.
     */
    var isPaused: Boolean = false

    /**
     * Set only by the service through notifyConnection. The input loop takes packets only while it
     * is true, and onPause tears down only when it is true.
     */
    var hasSurfaceViewCreated: Boolean = false

    /**
     * Counts async output buffers. Even counts are released without rendering, so every second
     * frame is shown.
     */
    private var drop: Int = 0

    /**
     * Default-dispatcher scope for all three loops. stopAudio and stopVideo cancel the whole
     * scope, not just their own jobs.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Default) }

    /**
     * 资源释放过程中弹出对话框
     */
    private val errorDialog: LottieAlertDialog by lazy {
        LottieAlertDialog.Builder(this@APlayerActivity, 5, "error.json").apply {
            setTitle("connection dropped")
            setDescription("Cast device has been forcibly disconnected and the APP is closing ..")
        }.build()
    }

    /**
     * 资源释放处理消息
     */
    private val handle: Handler by lazy {
        // Bound to the main looper, so the background loops and the binder callbacks route view
        // changes, dialogs and finish() through it.
        object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when {
                    msg.what == HandleValue.VIDEO_SIZE_CHANGE.ordinal -> {
                        // obj is the LayoutParams object that adjustScreen computed.
                        mSurfaceView.layoutParams = msg.obj as ViewGroup.LayoutParams
                    }
                    msg.what == HandleValue.SHUTDOWN.ordinal -> {
                        OPENLOG.E("User disconnect the server")
                        errorDialog.show()
                        stopDecoder()
                        // The 3000 ms delay keeps the dialog on screen before FINISHED closes the
                        // activity.
                        sendEmptyMessageDelayed(HandleValue.FINISHED.ordinal, 3000)
                    }
                    msg.what == HandleValue.SHUTDOWN_WITHOUT_SHOW.ordinal -> {
                        OPENLOG.E("User disconnect the server without show alert")
                        stopDecoder()
                        sendEmptyMessageDelayed(HandleValue.FINISHED.ordinal, 3000)
                    }
                    msg.what == HandleValue.CONNECT_ERROR.ordinal -> {
                        errorDialog.show()
                        errorDialog.setTitle("connection dropped")
                        errorDialog.setMessage("Network abnormality occurred, Please restart the APP and try again")
                        // The dialog is shown first and its texts are then replaced with the
                        // network-error wording.
                        errorDialog.changeDialog(createDialogBuilder(this@APlayerActivity, "Network abnormality", "Network abnormality occurred, Please restart the APP and try again", 5, "error.json"))
                        stopDecoder()
                        sendEmptyMessageDelayed(HandleValue.FINISHED.ordinal, 3000)
                    }
                    (msg.what == HandleValue.HIDE_LOADING.ordinal) -> {
                        mPrepareView.visibility = View.GONE
                    }
                    msg.what == HandleValue.FINISHED.ordinal -> {
                        // The dialog is dismissed before finish() so that the window isn't leaked.
                        errorDialog.dismiss()
                        isFinish = true
                        finish()
                    }
                }
            }
        }
    }

    private val mTrack: AudioTrack by lazy {
        // Stereo 16-bit PCM at UIStaticValue.AUDIO_RATE in stream mode, sized to the platform
        // minimum buffer. Being lazy, the track is built on the first play() call in the audio
        // loop.
        AudioTrack(AudioManager.STREAM_MUSIC, UIStaticValue.AUDIO_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize, AudioTrack.MODE_STREAM)
    }

    /**
     * Reused for every dequeueOutputBuffer call. Only the output loop touches it.
     */
    private val mBufferInfo: MediaCodec.BufferInfo by lazy {
        MediaCodec.BufferInfo()
    }

    private val miniBufferSize: Int by lazy {
        AudioTrack.getMinBufferSize(UIStaticValue.AUDIO_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
    }


    /**
     * 服务回调
     */
    val mCallback: ICallBack.Stub by lazy {
        // The service calls these methods. State changes only post messages to handle, so that the
        // UI work runs on the main thread.
        object : ICallBack.Stub() {
            override fun onStateChanged(state: Int, isAlertShow: Boolean) {
                when (state) {
                    AirplayErrorValues.SHUTDOWN -> {//服务端断开连接
                        // isAlertShow decides whether the disconnect dialog appears. The teardown
                        // that follows is the same in both cases.
                        if (isAlertShow) {
                            handle.sendEmptyMessage(HandleValue.SHUTDOWN.ordinal)
                        } else {
                            handle.sendEmptyMessage(HandleValue.SHUTDOWN_WITHOUT_SHOW.ordinal)
                        }
                    }
                    AirplayErrorValues.CONNECTION_ERROR -> {//连接断开
                        handle.sendEmptyMessage(HandleValue.CONNECT_ERROR.ordinal)
                    }
                }
            }

            override fun onActivityViewStatus(): Boolean {
                // Lets the service ask whether the surface has been reported ready.
                return hasSurfaceViewCreated
            }

            override fun notifyConnection(connectionState: Boolean) {
                // The service turns decoding on or off through this flag.
                hasSurfaceViewCreated = connectionState
            }

            override fun notifyConnectionRefused(code: Int) {
            }

        }
    }

    /**
     * 服务连接状态
     */
    private val serviceConnection: ServiceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // mCallback is registered as soon as the binder arrives. The same connection
                // object is later passed to unbindService.
                mCommonService = ICommonInterface.Stub.asInterface(service)
                mCommonService!!.registerCallback(mCallback)
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }
    }

    /**
     * 状态改变监听
     */
    private val airplaySurfaceHolderCallback: SurfaceHolder.Callback by lazy {
        object : SurfaceHolder.Callback {
            /**
             * Runs on the main thread whenever the surface is created, which also happens again
             * after the activity comes back.
             */
            override fun surfaceCreated(holder: SurfaceHolder) {
                OPENLOG.D("surfaceCreated() been called!")
                if (isPaused) {
                    OPENLOG.D("APlayerActivity is pause now")
                    return
                }
                // The loading view is hidden 3 s after the surface exists, whether or not any
                // frame has been decoded. A surface created again keeps the loops already running.
                handle.sendEmptyMessageDelayed(HandleValue.HIDE_LOADING.ordinal, 3000)
                // Loops start here only in synchronous mode, and only if no input loop is still
                // active.
                if (!useAsyncMode && videoJob?.isActive != true) {
                    // Each pass takes the lock, so a decoder rebuild in the input loop waits for
                    // the current drain to finish.
                    videoOutJob = scope.launch {
                        while (!isStopped) {
                            mutex.withLock {
                                outputVideo()
                            }
                        }
                    }
                    // Takes packets from the head of videoListBuffer. A type 0 packet is treated
                    // as configuration data carrying the SPS and PPS.
                    videoJob = scope.launch {
                        // 0 means take the next packet. A negative value means the last packet
                        // found no input buffer and is sent again.
                        var decodeStatus = 0
                        var curpacket: VideoPacket? = null
                        while (!isStopped) {
                            if (DataList.videoListBuffer.size != 0 && hasSurfaceViewCreated) {
                                // 上一个包解码失败时重试该包
                                if (decodeStatus == 0) {
                                    curpacket = DataList.videoListBuffer.removeAt(0)
                                }

                                if (curpacket != null) {
                                    if (curpacket.type == 0) {
                                        // The result is kept even when parsing fails. A
                                        // non-positive size sends the packet on to decodeVideo as
                                        // ordinary data.
                                        videosize = H264SpsParser.getSizeFromSps(curpacket.data)

                                        if (videosize[0] > 0 && videosize[1] > 0) {
                                            mediaW = videosize[0]
                                            mediaH = videosize[1]
                                            Log.e("getSizeFromSps", "mediaW:" + mediaW + "mediaH: " + mediaH)

                                            // 查找 PPS 的起始码 00 00 00 01 (NAL 类型 8)
                                            val data = curpacket.data
                                            var cutIndex = 0
                                            // The scan stops at the first 00 00 00 01 whose next
                                            // byte has 8 in its low five bits. For a 12-byte SPS
                                            // followed by that start code, cutIndex is 12, so csd0
                                            // is bytes 0 to 11 and csd1 holds the rest. With no
                                            // match, cutIndex ends at size - 5.
                                            while (cutIndex < data.size - 5) {
                                                if (data[cutIndex] == 0.toByte() && data[cutIndex + 1] == 0.toByte() && data[cutIndex + 2] == 0.toByte() && data[cutIndex + 3] == 1.toByte() && (data[cutIndex + 4].toInt() and 0x1f) == 8) {
                                                    break
                                                }
                                                cutIndex++
                                            }
                                            val csd0 = data.copyOfRange(0, cutIndex)
                                            val csd1 = data.copyOfRange(cutIndex, data.size)
                                            // The lock keeps outputVideo from using the codec
                                            // while it is stopped, released and replaced.
                                            mutex.withLock {
                                                initVideoDecoder(mediaW, mediaH, csd0, csd1)
                                            }
                                            decodeStatus = 0
                                            // The configuration packet never goes to decodeVideo,
                                            // so the next pass takes a fresh packet.
                                            continue
                                        }
                                    }
                                    decodeStatus = decodeVideo(curpacket)
                                }

                                if (decodeStatus < 0) {
                                    // Backs off 50 ms before the same packet is retried.
                                    delay(50)
                                }
                            } else {
                                // Idles when the list is empty or the service hasn't reported the
                                // surface.
                                delay(50)
                            }
                        }
                    }
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                OPENLOG.D("Surface been changed!! width = $width, height = $height, format :[$format]")
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Only logs. Loops and the codec are stopped by onPause and onDestroy instead.
                OPENLOG.D("surfaceDestroyed() been called!")
            }

        }
    }

    /**
     * Read only by the two lazy screen-size properties.
     */
    private val windowManagerService by lazy {
        getSystemService(WINDOW_SERVICE) as WindowManager
    }

    /**
     * 获取屏幕默认宽度
     */
    private val defaultWidth: Int by lazy {
        val point = Point()
        // Fills point with the default display's size in pixels. defaultHeight does the same and
        // takes y.
        windowManagerService.defaultDisplay.getSize(point)
        point.x
    }

    /**
     * 获取屏幕默认高度
     */
    private val defaultHeight: Int by lazy {
        val point = Point()
        windowManagerService.defaultDisplay.getSize(point)
        point.y
    }

    /**
     * 初始化页面
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_player)
        // 强制修改useAsyncMode
        if (useAsyncMode && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("APlayerActivity", "onCreate useAsyncMode is true but build sdk is " + Build.VERSION.SDK_INT)
            useAsyncMode = false
        }
        Log.d("APlayerActivity", "onCreate useAsyncMode $useAsyncMode")
        if (useAsyncMode) {
            // In async mode the codec asks for input and hands back output through these methods
            // on mVideoDecoderHandler.
            mediaCallback = object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(mediaCodec: MediaCodec, i: Int) {
                    // Each offered input buffer gets the packet at the head of the shared list.
                    val videoPacket = DataList.videoListBuffer.removeAt(0)
                    val inputBuffer = mediaCodec.getInputBuffer(i)
                    inputBuffer?.apply {
                        clear()
                        put(videoPacket.data)
                    }
                    // Queued with the packet's own pts and no flags, unlike the synchronous path,
                    // which rebases the first packet to 0.
                    mediaCodec.queueInputBuffer(i, 0, videoPacket.data.size, videoPacket.pts, 0)
                }

                override fun onOutputBufferAvailable(mediaCodec: MediaCodec, i: Int, bufferInfo: MediaCodec.BufferInfo) {
                    val outputBuffer: ByteBuffer = mediaCodec.getOutputBuffer(i)!!
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        outputBuffer.get(ByteArray(outputBuffer.remaining()))
                    }
                    drop += 1
                    // Renders only when drop is odd, so with frames 1, 2, 3 and 4, frames 1 and 3
                    // are shown.
                    if (drop % 2 == 0) {
                        mediaCodec.releaseOutputBuffer(i, false)
                    } else {
                        mediaCodec.releaseOutputBuffer(i, true)
                    }

                }

                override fun onError(mediaCodec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.d("AsyncVideoDecoder", "------> onError")
                }

                override fun onOutputFormatChanged(mediaCodec: MediaCodec, mediaFormat: MediaFormat) {
                    Log.d("AsyncVideoDecoder", "------> onOutputFormatChanged")
                    // New output dimensions resize the surface in the same way as the synchronous
                    // path.
                    rotateScreen(mediaFormat)
                }
            }
        }
        // The view, and with it the audio loop, exists before the service can call back.
        initView()
        bindAirplayMainService()
    }

    private fun bindAirplayMainService() {
        val intent = Intent(applicationContext, AirplayMainService::class.java)
        // BIND_AUTO_CREATE starts the service if it isn't running, and onServiceConnected follows
        // asynchronously.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * 初始化页面
     */
    private fun initView() {
        videoLayout = findViewById(R.id.video_layout)
        mPrepareView = findViewById(R.id.media_prepare)
        mSurfaceView = findViewById(R.id.surface_player)
        mSurfaceHolder = mSurfaceView.holder
        // The callback is registered before the surface exists, so the first surfaceCreated is
        // delivered to it.
        mSurfaceHolder.addCallback(airplaySurfaceHolderCallback)
        // Stays visible until HIDE_LOADING arrives, 3 s after surfaceCreated.
        mPrepareView.visibility = View.VISIBLE
        mediacodec_reset = HassApp.getParam("mediacodec_reset")
        tpl_mc_reset = TplManager.getText("mediacodec_reset")
        Log.e("mediacodec_reset", "mediacodec_reset is $mediacodec_reset tpl_mc_reset is $tpl_mc_reset")
        // Audio playback starts here, without waiting for the surface or the service.
        initAudioDecoder()
    }

    /**
     * 音频解码器
     */
    private fun initAudioDecoder() {
        audioJob = scope.launch {
            // The track starts before the first write. An empty list is polled every 50 ms.
            mTrack.play()
            while (!isStopped) {
                if (DataList.audioListBuffer.size == 0) {
                    delay(50)
                    continue
                } else {
                    val audioPacket = DataList.audioListBuffer.removeAt(0)
                    decodeAudio(audioPacket)
                }
            }
        }
    }

    /**
     * 音频解码
     */
    private suspend fun decodeAudio(audioPacket: AudioPacket) {
        var pts = audioPacket.pts
        if (pts > 0 && out_pts >= 0) {
            // out_pts is the timestamp of the last rendered video frame, in microseconds. Audio
            // more than 1,000,000 us (1 s) behind it is dropped, and audio more than 1 s ahead
            // waits diff / 1000 ms. For example, pts 5,000,000 against out_pts 3,500,000 gives a
            // 1,500 ms wait. Before any frame is rendered, out_pts is -1 and syncing is skipped,
            // as it is for a pts of zero or less.
            if (pts < out_pts) {
                val diff = out_pts - pts
                if (diff > 1000000) {
                    Log.e("decodeAudio", "audio curpts=$pts, vidpts=$out_pts diff=$diff, too late, drop it")
                    return
                }
            } else {
                val diff = pts - out_pts
                if (diff > 1000000) {
                    Log.e("decodeAudio", "audio curpts=$pts, vidpts=$out_pts diff=$diff,too early, wait")
                    delay(diff / 1000)
                }
            }
        }
        // Writes 960 bytes from the start of the packet. A negative result is logged and the
        // packet is lost.
        val ret = mTrack.write(audioPacket.data, 0, 960)
        if (ret < 0) {
            Log.e("decodeAudio", "write error, ret=$ret")
        }
    }

    /**
     * 初始化解码器
     */
    @Throws(IOException::class)
    fun initVideoDecoder(width: Int, height: Int, spsbytes: ByteArray, ppsbytes: ByteArray) {
        OPENLOG.D("Start Init Decoder")
        // Any previous decoder is stopped and released, so each new SPS/PPS starts a fresh codec
        // instance.
        mediaCodec?.apply {
            stop()
            release()
        }
        mediaCodec = null
        val mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        if (useAsyncMode) {
            // Runs only in async mode, where the callback needs a looper.
            mVideoDecoderHandlerThread.start()
            mVideoDecoderHandler = Handler(mVideoDecoderHandlerThread.looper)
        }

        mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            if (useAsyncMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // MediaCodec requires setCallback before configure, which is why the call sits
                // here.
                setCallback(mediaCallback, mVideoDecoderHandler)
            }
            // pps sps 是csd-0 、 csd-1
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsbytes))
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsbytes))
            // Renders straight to the SurfaceView's surface, so output buffers hold no pixels for
            // the app.
            configure(mediaFormat, mSurfaceHolder.surface, null, 0)
            start()
            // Called after start() so that the configured codec uses scale-to-fit-with-cropping on
            // the surface.
            setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        }
    }

    /**
     * 重置解码器
     */
    private fun resetVideoDecoder() {
        OPENLOG.D("Start Reset Decoder")
        // Reuses the existing codec: it is stopped and configured again at mediaW by mediaH. This
        // format carries no csd buffers.
        mediaCodec?.apply {
            stop()
        }
        val mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mediaW, mediaH)
        mediaCodec?.configure(mediaFormat, mSurfaceHolder.surface, null, 0)
        mediaCodec?.start()
        mediaCodec?.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
    }

    /**
     * 视频解码
     */
    private fun decodeVideo(videoPacket: VideoPacket): Int {
        try {
            // Waits at most 100 us for an input buffer. A return of -1 tells the caller to retry
            // this packet. Before an SPS has built a decoder the packet is dropped.
            val inputBufferIndex = mediaCodec?.dequeueInputBuffer(100) ?: return 0
            if (inputBufferIndex < 0) {
                return -1
            }
            // The Lollipop API returns a cleared buffer. The older array path clears it by hand.
            val inputBuffer: ByteBuffer? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaCodec?.getInputBuffer(inputBufferIndex)
            } else {
                val inputBuffers = mediaCodec?.inputBuffers
                val buffer = inputBuffers?.get(inputBufferIndex)
                buffer?.clear()
                buffer
            }

            val ptsCurrentTime: Long
            // With packets at 7000 and 7033, the first is queued at pts 0 and the second at 7033.
            if (firstpts == -1L) {
                firstpts = videoPacket.pts
                startMs = System.currentTimeMillis()
                Log.e("decodeVideo", "firstpts: $firstpts startMs: $startMs")
                ptsCurrentTime = 0
            } else {
                ptsCurrentTime = videoPacket.pts
            }

            inputBuffer?.put(videoPacket.data)
            mediaCodec?.queueInputBuffer(inputBufferIndex, 0, videoPacket.data.size, ptsCurrentTime, 0)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * 视频播放
     */
    private suspend fun outputVideo() {
        // No decoder yet. The caller holds mutex through this 50 ms wait.
        if (mediaCodec == null) {
            delay(50)
            return
        }
        try {
            // Waits up to 100 us for a decoded frame.
            var outputBufferIndex = mediaCodec!!.dequeueOutputBuffer(mBufferInfo, 100)

            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.e("outputVideo", "******** MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED **** ")
                // After a buffer-set change, the dequeue is tried once more within the same pass.
                outputBufferIndex = mediaCodec!!.dequeueOutputBuffer(mBufferInfo, 100)
            }

            if (outputBufferIndex >= 0) {
                // Recorded before release, so audio syncs to the frame that is about to be shown.
                out_pts = mBufferInfo.presentationTimeUs
                mediaCodec?.releaseOutputBuffer(outputBufferIndex, true)
                if (mediaW > 0 && mediaH > 0) {
                    if (videosize[0] > 0 && videosize[1] > 0) {
                        // A new SPS size that differs from the current media size resizes the
                        // surface on the next rendered frame.
                        if (mediaW != videosize[0] || mediaH != videosize[1]) {
                            Log.e("outputVideo", " ******** videosize is changed **** ")
                            rotateScreen(mediaCodec?.outputFormat)
                        }
                    }
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.e("outputVideo", " ******** screen size is changed **** ")
                rotateScreen(mediaCodec?.outputFormat)
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No frame ready. The short sleep keeps the loop from spinning while it holds the
                // lock.
                delay(20)
            } else {
                Log.e("outputVideo", " ******** unknown outputBufferIndex $outputBufferIndex**** ")
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * 旋转屏幕
     */
    private fun rotateScreen(format: MediaFormat?) {
        // The layout size is read only while width and height are 0. After that they hold the last
        // fitted size, and later calls compare against it.
        if (width == 0 || height == 0) {
            width = videoLayout.width
            height = videoLayout.height
        }
        OPENLOG.D("layout size width = $width, height = $height")

        try {
            mediaW = format!!.getInteger(MediaFormat.KEY_WIDTH)
            mediaH = format.getInteger(MediaFormat.KEY_HEIGHT)
            val colorfmt = format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
            OPENLOG.D("mediacode output mediaW = $mediaW, mediaH = $mediaH, colorfmt = $colorfmt")

            // A parsed SPS size takes priority over the codec's reported size.
            if (videosize[0] > 0 && videosize[1] > 0) {
                mediaW = videosize[0]
                mediaH = videosize[1]
            }
            OPENLOG.D("mediaW = $mediaW, mediaH = $mediaH")
            when {
                // With a 1920x1080 layout and 1280x720 media, this branch takes 1280x720 as the
                // target.
                mediaH < height && mediaW < width -> {//将播放器显示视频宽和高设置成原始大小
                    OPENLOG.D("fixType mediaRes<layoutRes")
                    height = mediaH
                    width = mediaW
                    adjustScreen()
                }
                mediaH >= height -> {//以原始大小为基准，按比例调整视频显示宽高
                    OPENLOG.D("fixType mediaH>=layoutH")
                    // With 1080x1920 media in a 1920x1080 layout, fixW is 1080 * 1080 / 1920 =
                    // 607. Equal 1920x1080 media gives fixW 1920 == width, so nothing changes.
                    val fixW = mediaW * height / mediaH
                    OPENLOG.D(" *** fixW:[$fixW]")
                    if (width == fixW) {
                        return
                    }
                    width = fixW
                    adjustScreen()
                }
                mediaW >= width -> {
                    OPENLOG.D("fixType mediaW>=layoutW")
                    val fixH = mediaH * width / mediaW
                    OPENLOG.D(" *** fixH:[$fixH]")
                    if (height == fixH) {
                        return
                    }
                    height = fixH
                    adjustScreen()
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * 调整屏幕
     */
    private fun adjustScreen() {
        // Uses width and height only as an aspect ratio and fits it inside videoLayout. Equal
        // width and height match neither branch, so nothing is posted.
        OPENLOG.D("adjustScreen mediaWH $width : $height")
        val surfaceLayoutParams = mSurfaceView.layoutParams
        // Both sides start at MATCH_PARENT, so the side that isn't computed fills the layout.
        surfaceLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        surfaceLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        Log.e("adjustScreen", "src surfaceLayoutParams width:${surfaceLayoutParams.width} height:${surfaceLayoutParams.height}")
        if (width > height) {
            // 高度进行适配
            val fixH = (height.toDouble() * (videoLayout.width.toDouble() / width.toDouble())).toInt()
            Log.e("adjustScreen", "fixH:$fixH videoLayout.height :${videoLayout.height}")
            if (fixH < videoLayout.height) {
                surfaceLayoutParams.height = fixH
            } else {
                // 高度以播放器为准
                surfaceLayoutParams.height = videoLayout.height
                surfaceLayoutParams.width = (width.toDouble() * (surfaceLayoutParams.height.toDouble() / height.toDouble())).toInt()
            }
            Log.e("adjustScreen", "surfaceLayoutParams a width:${surfaceLayoutParams.width} height:${surfaceLayoutParams.height}")
            fixVideoLayout(surfaceLayoutParams)
        } else if (height > width) {
            // 宽度进行适配
            val fixW = (width.toDouble() * (videoLayout.height.toDouble() / height.toDouble())).toInt()
            Log.e("adjustScreen", "fixW:$fixW videoLayout.width :${videoLayout.width}")
            if (fixW < videoLayout.width) {
                surfaceLayoutParams.width = fixW
            } else {
                surfaceLayoutParams.width = videoLayout.width
                surfaceLayoutParams.height = (height.toDouble() * (surfaceLayoutParams.width.toDouble() / width.toDouble())).toInt()
            }
            Log.e("adjustScreen", "surfaceLayoutParams b width:${surfaceLayoutParams.width} height:${surfaceLayoutParams.height}")
            fixVideoLayout(surfaceLayoutParams)
        }
    }

    /**
     * 适配视频布局
     */
    private fun fixVideoLayout(surfaceLayoutParams: ViewGroup.LayoutParams) {
        // Layout params must be applied on the UI thread, and this can run on a decoder coroutine,
        // so the change is posted to handle.
        val message = Message()
        message.obj = surfaceLayoutParams
        message.what = HandleValue.VIDEO_SIZE_CHANGE.ordinal
        handle.sendMessage(message)
    }

    /**
     * 停止音频播放
     */
    private fun stopAudio() {
        // Cancelling the scope also ends the video loops, before stopVideo runs.
        audioJob?.cancel()
        scope.cancel()
        try {
            mTrack?.stop()
            // Errors from stopping or releasing the track are logged and teardown goes on.
            mTrack?.release()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e("APlayerActivity", "audiotrack stop exception: $e")
        }
        // Leftover audio is discarded so that it isn't played by a later reader of the shared
        // list.
        DataList.audioListBuffer.clear()
    }

    /**
     * 停止视频播放
     */
    private fun stopVideo() {
        if (!useAsyncMode) {
            videoJob?.cancel()
            videoOutJob?.cancel()
        }
        scope.cancel()
        try {
            // stop() can throw when the codec was never started. That is only logged, and release
            // still follows.
            mediaCodec?.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e("APlayerActivity", "mediacode stop exception: $e")
        }
        mediaCodec?.release()
        DataList.videoListBuffer.clear()
    }


    /**
     * 开始正式释放资源
     */
    fun stopDecoder() {
        // Runs at most once: the handler's shutdown paths, onPause and onDestroy can all reach it.
        // Audio and video are stopped before the service is unbound.
        if (!isStopped) {
            isStopped = true
            stopAudio()
            stopVideo()
            stopAirService()
        }
    }

    /**
     * 取消绑定服务
     */
    private fun stopAirService() {
        Log.e("APlayerActivity", "unbindService")
        unbindService(serviceConnection)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A back press at t = 10000 ms shows the toast. Pressing again at 11500 ms exits the app,
        // while pressing at 12500 ms shows the toast again and restarts the window.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val currentTime = System.currentTimeMillis();
                if (currentTime < lastTimeKeyEvent + 2000) {
                    (application as StartApp).exit()
                } else {
                    lastTimeKeyEvent = currentTime
                    Toast.makeText(this, "Press back button again to exit the APP", Toast.LENGTH_SHORT).show()
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag lets a later surfaceCreated go past its early return.
        isPaused = false
        Log.e("APlayerActivity", "onResume")
    }

    override fun onPause() {
        Log.e("APlayerActivity", "onPause called")
        super.onPause()
        isPaused = true
        // Teardown happens only after the service has reported the surface. Otherwise the activity
        // stays intact while paused.
        if (!hasSurfaceViewCreated) {
            Log.e("APlayerActivity", "hasSurfaceViewCreated is false")
            return
        }
        stopDecoder()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("APlayerActivity", "onDestroy")
        // A no-op when onPause has already stopped everything.
        stopDecoder()
    }

    /**
     * Sizes the container to the given size and the surface to half of it, so 1920x1080 gives a
     * 960x540 surface.
     */
    fun setVideoParams(videoWidth: Int, videoHeight: Int) {
        Log.e("setVideoParams", "width:" + videoWidth + " heigth: " + videoHeight)
        val videoLayoutParams = videoLayout.layoutParams
        videoLayoutParams.width = videoWidth
        videoLayoutParams.height = videoHeight
        videoLayout.layoutParams = videoLayoutParams

        var surfaceLayoutParams = mSurfaceView.layoutParams
        surfaceLayoutParams.width = videoWidth / 2
        surfaceLayoutParams.height = videoHeight / 2
        mSurfaceView.layoutParams = surfaceLayoutParams
    }

    fun setFullScreen() {
        // Hides the status bar through the decor view and hides the action bar if there is one.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
    }
}
