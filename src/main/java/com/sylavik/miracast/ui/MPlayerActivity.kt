/*
 * Shows a Wi-Fi Display sink's video: the activity binds WFDSinkService and plays an RTSP stream
 * from this device's loopback address on a SurfaceView. onCreate asks for location permission,
 * wires the views, shows a loading view and binds the service. Player setup waits for
 * surfaceCreated; onPrepared then starts playback, shows an allow/deny overlay and begins polling
 * the player state. Work from the service callback, the player and the buttons is posted to one
 * main-looper handler, keyed by Operation ordinals. A lost connection or the deny button runs the
 * same shutdown: show an error dialog, stop the service, then release the player and finish three
 * seconds later.
 */
package com.sylavik.miracast.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.sylavik.jar.utils.LOG
import com.sylavik.miracast.ICallBack
import com.sylavik.miracast.ICommonInterface
import com.sylavik.miracast.R
import com.sylavik.miracast.StartApp
import com.sylavik.miracast.data.DefaultPort
import com.sylavik.miracast.dialog.LottieAlertDialog
import com.sylavik.miracast.services.WFDSinkService
import com.sylavik.miracast.ui.MPlayerActivity.Operation.*
import com.sylavik.miracast.utils.OPENLOG
import com.sylavik.miracast.utils.closeDebugLog

import tv.danmaku.ijk.media.player.AndroidMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class MPlayerActivity : CommonActivity() {
    private lateinit var mSurfaceHolder: SurfaceHolder
    private lateinit var mSurfaceView: SurfaceView

    private var videoLayout: FrameLayout? = null

    /**
     * Created on the first setUpMediaPlayer call and set back to null by cleanMediaPlayer, so it
     * is null before the surface exists and after teardown.
     */
    var mMediaPlayer: IMediaPlayer? = null

    /**
     * Set true in onPrepared and cleared when the player is released.
     */
    var mMediaPrepared = false
    lateinit var mPrepareView: View

    private var host: String? = null
    /**
     * False builds an IjkMediaPlayer with the tuned options below; true builds an
     * AndroidMediaPlayer. It is read only when the player is created.
     */
    private var useOriginPlayer = false
    private var rtspPort = DefaultPort.DEFAULT_RTSP_PORT

    private var isFinish = false

    private var play_ts: Long = 0
    private var play_ts_bak: Long = 0
    private var play_ts_err_cnt = 0

    /**
     * Counts re-requests after a denial. With the check "< 3", a first denial raises it to 1, then
     * 2, then 3. The fourth denial finishes the activity, so at most four requests are made in
     * all.
     */
    private var requestTimes = 0
    /**
     * Set right after bindService and cleared on unbind, so stopWFDService and onDestroy do not
     * both take the bound path.
     */
    private var isServiceBind = false


    private lateinit var mPlayPermit: View

    private lateinit var allowBtn: Button
    private lateinit var denyBtn: Button

    /**
     * Passed as 1 or 0 to each of the mediacodec player options in setUpMediaPlayer.
     */
    private var isHardCodec = true

    /**
     * Filled in onServiceConnected from the service binder.
     */
    private var mCommonService: ICommonInterface? = null

    private val mCtx: Context = this

    /**
     * Time of the last Back press that showed the exit toast. A second press within 2000 ms exits
     * the app.
     */
    private var lastTimeKeyEvent: Long = 0

    /**
     * Handler messages use these ordinals as Message.what. Senders and the receiver both use
     * ordinal, so reordering the constants keeps them consistent within the process.
     */
    enum class Operation {
        CHECK_MEDIA_STATE, SHUTDOWN, FINISHED, HIDE_LOADING;
    }

    /**
     * Focus goes to the allow button first, so a remote's OK key accepts by default.
     */
    fun showPlayDialog() {
        allowBtn.requestFocus()
        mPlayPermit.visibility = View.VISIBLE
    }

    /**
     * Built on first access. onDestroy reads it, so it is constructed there even if SHUTDOWN never
     * ran.
     */
    private val errorDialog: LottieAlertDialog by lazy {
        val builder = LottieAlertDialog.Builder(this, 5, "error.json")
        builder.setTitle("连接已断开")
        builder.setDescription("您的设备已强制断开了连接， 应用正在关闭中...")
        builder.build()
    }

    /**
     * Bound to the main looper, so every branch below touches views on the UI thread, whatever
     * thread posted the message.
     */
    private val handler: Handler by lazy {
        object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                if (msg.what == Operation.CHECK_MEDIA_STATE.ordinal) {
                    if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
                        closeDebugLog()
                    } else {
                        // Polls every 500 ms until the player reports playing; only then is the
                        // debug log closed. If the player never starts, this repeats until
                        // onDestroy removes it.
                        sendEmptyMessageDelayed(CHECK_MEDIA_STATE.ordinal, 500)
                    }
                } else if (msg.what == Operation.SHUTDOWN.ordinal) {
                    // A failure to show the dialog is only logged, so the service still stops and
                    // the delayed FINISHED is still sent.
                    try {
                        errorDialog.show()
                    }catch (e:Exception) {
                        OPENLOG.E(" Invoke  errorDialog.show() method trying to catch exception\r\n" + e.printStackTrace())
                    }
                    // The service stops at once. The activity finishes 3000 ms later, which leaves
                    // the error dialog on screen for that time.
                    stopWFDService()
                    sendEmptyMessageDelayed(Operation.FINISHED.ordinal, 3000)
                } else if (msg.what == FINISHED.ordinal) {
                    cleanResAndExit()
                } else if (msg.what == HIDE_LOADING.ordinal) {
                    // Reached 3000 ms after onPrepared, so the loading view stays over the first
                    // seconds of playback.
                    mPrepareView!!.visibility = View.GONE
                }
            }
        }
    }

    private val serviceConnection: ServiceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // asInterface wraps the binder. Registering mCallBack is how the service later
                // reports a dropped connection.
                mCommonService = ICommonInterface.Stub.asInterface(service)
                mCommonService!!.registerCallback(mCallBack)
            }

            /**
             * Nothing is reset here; mCommonService keeps its last value.
             */
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
    }
    /**
     * Each method either ignores the call or posts to the handler, so the shutdown runs on the
     * main thread whatever thread delivers the callback.
     */
    private val mCallBack: ICallBack by lazy {
        object : ICallBack.Stub() {
            override fun onStateChanged(state: Int, isShow: Boolean) {}
            override fun onActivityViewStatus(): Boolean {
                return false
            }

            override fun notifyConnection(connectionState: Boolean) {
                // Only a false state acts; a true state is ignored.
                if (!connectionState) { // Connection is down
                    handler.sendEmptyMessage(SHUTDOWN.ordinal)
                }
            }

            override fun notifyConnectionRefused(code: Int) {}
        }
    }

    private val preparedListener: OnPreparedListener by lazy {
        object : OnPreparedListener {
            override fun onPrepared(mp: IMediaPlayer?) {
                Log.e(TAG, "OnPreparedListener, showPlayDialog now")
                // The overlay appears and playback starts together, so the video is already
                // running behind the allow/deny choice.
                showPlayDialog()
                mMediaPrepared = true
                mMediaPlayer?.start()
                // HIDE_LOADING removes the loading view after 3000 ms. CHECK_MEDIA_STATE starts
                // polling right away, and that polling closes the debug log once isPlaying is
                // true.
                handler.sendEmptyMessageDelayed(HIDE_LOADING.ordinal, 3000)
                handler.sendEmptyMessage(CHECK_MEDIA_STATE.ordinal)
            }
        }
    }
    private val playErrorListener : IMediaPlayer.OnErrorListener by lazy{
        object : IMediaPlayer.OnErrorListener {
            override fun onError(
                mp: IMediaPlayer?,
                what: Int,
                extra: Int
            ): Boolean {
                Log.e(TAG, "onError: $what extra: $extra")
                Toast.makeText(
                    this@MPlayerActivity,
                    "MediaPlayer Got A Error!",
                    Toast.LENGTH_LONG
                ).show()
                // Returning true marks the error as handled. The activity stays open and only a
                // toast is shown; nothing is released.
                return true
            }
        }
    }

    private val surfaceHolderCallback : SurfaceHolder.Callback by lazy {
        object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.e(TAG, "surfaceCreated")
                // runOnUiThread runs the block at once when the caller is already on the UI
                // thread; otherwise it posts the block.
                runOnUiThread(Runnable {
                    // The player needs the holder's surface for setDisplay, so setup waits for
                    // surfaceCreated. If the surface is created again later, setUpMediaPlayer keeps
                    // the existing player and points it at the new surface.
                    setUpMediaPlayer()
                    // Polling starts one second after setup as well as from onPrepared, so more
                    // than one check can be pending at a time.
                    handler.sendEmptyMessageDelayed(CHECK_MEDIA_STATE.ordinal, 1000)
                })
            }

            override fun surfaceChanged(
                holder: SurfaceHolder, format: Int, width: Int,
                height: Int
            ) {
                Log.e(TAG, "surfaceChanged")
            }

            /**
             * Nothing is released here. The player is kept and attached to the next surface in
             * surfaceCreated.
             */
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.e(TAG, "surfaceDestroyed")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because initView looks up views by id from it.
        setContentView(R.layout.activity_common_player)
        // The permission request is asynchronous. Parsing, view setup and binding go ahead without
        // waiting for the answer.
        requestFinePermission()
        parseIntent()
        initView()
        // The loading view stays visible until HIDE_LOADING is handled, three seconds after
        // prepare.
        mPrepareView!!.visibility = View.VISIBLE
        Log.e(TAG, "onCreate")
        bindWFDSinkService()
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Get permission for the app")
                } else {
                    if (requestTimes < 3) {
                        requestTimes++
                        requestFinePermission()
                    } else {
                        Toast.makeText(
                            this,
                            "应用需要权限才能工作",
                            Toast.LENGTH_LONG
                        ).show()
                        isFinish = true
                        finish()
                    }
                }
            }
        }
        // The superclass gets every result, including codes other than REQUEST_CODE.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun parseIntent() {
        // The value is null when the starting intent has no "host" extra.
        host = intent.getStringExtra("host")
    }

    private fun initView() {
        videoLayout = findViewById<View>(R.id.video_layout) as FrameLayout
        mSurfaceView = findViewById<View>(R.id.surface_player) as SurfaceView
        mPrepareView = findViewById(R.id.media_prepare)
        mPlayPermit = findViewById(R.id.play_permit)

        allowBtn = findViewById(R.id.buttonOk)
        denyBtn = findViewById(R.id.buttonCancelx)
        // Allow only hides the overlay, because playback already started in onPrepared.
        allowBtn.setOnClickListener(View.OnClickListener { mPlayPermit!!.visibility = View.GONE })
        // Deny takes the same SHUTDOWN path as a lost connection: dialog, stop service, finish
        // after three seconds.
        denyBtn.setOnClickListener(View.OnClickListener {
            handler.sendEmptyMessage(SHUTDOWN.ordinal)
            mPlayPermit!!.visibility = View.GONE
        })

        mSurfaceHolder = mSurfaceView.holder
        // Player setup runs in this callback's surfaceCreated, so nothing plays until the surface
        // exists.
        mSurfaceHolder.addCallback(surfaceHolderCallback)
    }

    private fun bindWFDSinkService() {
        val intent = Intent(applicationContext, WFDSinkService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. Because of this bind,
        // stopWFDService unbinds before it calls stopService.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        isServiceBind = true
        Log.e(TAG, "bindService")
    }

    @SuppressLint("NewApi")
    private fun requestFinePermission() {
        Log.e(TAG, "Check the fine location permission.")
        // A request goes out only while the permission is not granted. Its answer returns through
        // onRequestPermissionsResult with REQUEST_CODE.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE
            )
        }
    }

    /**
     * Must run on the UI thread after mSurfaceHolder has a surface. The first call builds and
     * prepares the player; later calls only move it to the current surface.
     */
    fun setUpMediaPlayer() {
        Log.e(TAG, "setUpMediaPlayer")
        try {
            IjkMediaPlayer.loadLibrariesOnce(null)
            IjkMediaPlayer.native_profileBegin("libijkplayer.so")
            if (mMediaPlayer == null) {
                if (!useOriginPlayer) {
                    val ijkMediaPlayer = IjkMediaPlayer()
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-avc",if (isHardCodec) 1L else 0L) //开启硬解码
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-hevc",if (isHardCodec) 1L else 0L) //开启硬解码
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-auto-rotate",if (isHardCodec) 1L else 0L)  //开启硬解码自动旋转
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-handle-resolution-change", if (isHardCodec) 1L else 0L) //开启硬解码变换分辨率
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"start-on-prepared",1)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 5)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 30)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fps", 30)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1)
                    // RTSP media is requested over TCP rather than UDP.
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp")
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1)
                    // These format and player options cut buffering for live, low-latency
                    // playback: no packet buffering, nobuffer, flushed packets and a small probe
                    // size.
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 0)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 307200)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,"skip_loop_filter",48L)
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,"skip_frame",0L)
                    mMediaPlayer = ijkMediaPlayer
                } else {
                    mMediaPlayer = AndroidMediaPlayer()
                }

                mMediaPlayer?.apply {
                    // The stream is read from this device's own loopback address at rtspPort.
                    dataSource = "rtsp://localhost:$rtspPort"
                    setDisplay(mSurfaceHolder)
                    setScreenOnWhilePlaying(true)
                    // prepareAsync returns at once; preparedListener runs when preparation
                    // finishes.
                    prepareAsync()
                    setOnPreparedListener(preparedListener)
                    setOnErrorListener(playErrorListener)

                    // This resolves to the activity's volumeControlStream, so hardware volume keys
                    // adjust the music stream while the activity is in front.
                    volumeControlStream = AudioManager.STREAM_MUSIC
                }
            } else {
                mMediaPlayer?.setDisplay(mSurfaceHolder)
            }
        } catch (e: Exception) {
            Toast.makeText(applicationContext, "MediaPlayer fail, please restart app!", Toast.LENGTH_LONG).show()
            Log.e(TAG, "prepare media proxyplayer got error")
            e.printStackTrace()
        }
    }

    fun stopWFDService() {
        Log.e(TAG, "stopWFDService")
        if (isServiceBind) {
            var count = 3
            // With count starting at 3, the post-decrement test lets the body run for 3, 2 and 1.
            // That gives up to three unbind calls, ending at the first one that throws.
            while (count-- > 0 ) {
                try {
                    Log.e(TAG, "unbindService")
                    unbindService(serviceConnection)
                } catch (e: Exception) {
                    Log.e(TAG, "unbindService error")
                    e.printStackTrace()
                    break
                }
            }

            isServiceBind = false
        }

        val intent = Intent(this, WFDSinkService::class.java)
        Log.e(TAG, "stopService")
        // stopService comes after the unbind, so the service is neither bound nor started by this
        // activity.
        stopService(intent)
    }


    /**
     * Stops and releases the player, then clears the reference so a later setUpMediaPlayer would
     * build a new one. Exceptions are logged, not rethrown.
     */
    private fun cleanMediaPlayer(){
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
                mMediaPrepared = false
            }
            mMediaPlayer = null
        }catch (e:Exception) {
            OPENLOG.E(" Invoke clean Media Player method trying to catch exception\r\n" + e.printStackTrace())
        }
    }

    /**
     * Called from the FINISHED message, three seconds after SHUTDOWN.
     */
    fun cleanResAndExit() {
        cleanMediaPlayer()
        isFinish = true
        finish()
    }

    /**
     * Only Back is consumed here. Example: a press at 10000 ms shows the toast and stores 10000; a
     * press at 11500 ms is below 12000 and exits; a press at 12500 ms would show the toast again
     * instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var result = false
        LOG.D("keyCode:$keyCode")
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val curTime = System.currentTimeMillis()
                if (curTime >= lastTimeKeyEvent + 2000) {
                    lastTimeKeyEvent = curTime
                    Toast.makeText(this@MPlayerActivity, "再按一次返回键，退出应用！", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    (application as StartApp).exit()
                }
                result = true
            }
            else -> result = super.onKeyDown(keyCode, event)
        }
        return result
    }

    override fun onResume() {
        super.onResume()
        Log.e("MPlayerActivity", "onResume")
    }

    override fun onPause() {
        Log.e("MPlayerActivity", "onPause")
        super.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "MPlayerActivity onDestroy")
        if (errorDialog != null) {
            errorDialog.dismiss()
        }
        // A null token removes every pending message, so no poll, HIDE_LOADING or FINISHED runs
        // after destruction.
        handler.removeCallbacksAndMessages(null)
        cleanMediaPlayer()
        // Unbinds only if stopWFDService has not already done so.
        if (isServiceBind) {
            unbindService(serviceConnection)
            isServiceBind = false
        }
    }

    companion object {
        /**
         * Shared log tag for this activity's messages, apart from the onResume and onPause lines.
         */
        const val TAG = "WFD_MainActivity"
        /**
         * Matched in onRequestPermissionsResult to recognise the location permission answer.
         */
        const val REQUEST_CODE = 10
    }
}
