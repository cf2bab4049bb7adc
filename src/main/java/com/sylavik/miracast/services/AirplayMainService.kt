/*
 * A foreground service that starts the AirPlay, RAOP and DNS announcement servers, collects
 * incoming mirrored video and audio packets in the shared DataList buffers, and turns remote
 * playback commands into UI actions. onCreate builds the binder and the foreground notification.
 * onStartCommand reads the scale, fps and local_ip extras, clears the buffers and starts the
 * servers once, guarded by isServerReg. The SendDataApi methods receive packets and commands; the
 * first video packet of a session opens the mirror player and polls until a bound client has
 * registered its ICallBack. Playback commands become PlayerMsg messages broadcast through
 * StartApp, and onDestroy stops the servers on a background coroutine.
 */
package com.sylavik.miracast.services

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.sylavik.miracast.ICallBack
import com.sylavik.miracast.ICommonInterface
import com.sylavik.miracast.StartApp
import com.sylavik.miracast.data.AirplayErrorValues
import com.sylavik.miracast.data.AudioPacket
import com.sylavik.miracast.data.DataList
import com.sylavik.miracast.data.DataViewFactory
import com.sylavik.miracast.data.PlayerMsg
import com.sylavik.miracast.data.VideoPacket
import com.sylavik.miracast.interface_.SendDataApi
import com.sylavik.miracast.server.AirplayServer
import com.sylavik.miracast.server.DNSNotifyServer
import com.sylavik.miracast.server.RaopServer
import com.sylavik.miracast.ui.APlayerActivity
import com.sylavik.miracast.ui.AirplayPlayerActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AirplayMainService :Service(),SendDataApi{

    companion object{
        const val TAG = " Airplay Service"
        const val NOTIFICATION_ID = 99
    }

    private var raopServer: RaopServer? = null
    private var airplayServer: AirplayServer? = null
    private var dnsNotifyServer: DNSNotifyServer? = null
    private var authIPAddress: IntArray? = null
    /**
     * mscale and mfps hold the start intent's "scale" and "fps" extras, which are passed unchanged
     * to RaopServer.startServer.
     */
    private var mscale = ""
    private var mfps = ""
    /**
     * Stays null until a bound client calls registerCallback on the binder, and the handler's poll
     * waits for that to happen.
     */
    var iCallBack: ICallBack? = null
    /**
     * Prevents the servers from being started twice; it is cleared when the RAOP port comes back
     * as 0 and in onDestroy, so a later start command can try again.
     */
    private var isServerReg = false
    private var localIp = ""
    private lateinit var mCommonInterfaceImplement: CommonInterfaceImplement
    /**
     * Stays true until the first video packet of a session opens the player; each start command
     * and each unbind set it back to true, so the next session opens the player again.
     */
    private var isFirstData = true

    /**
     * Used only by stopServer, so that the server shutdown calls run off the main thread.
     */
    private val scope  by lazy {
        CoroutineScope(Dispatchers.Default)
    }

    private val notificationManager  by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    // Retries every second until a callback is registered, then reports the connection
    private val handle  by lazy {
        // Bound to the main looper, so the callback is always notified on the UI thread.
        object :Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when(msg.what){
                    1->{
                        if(iCallBack == null){
                            this.sendEmptyMessageDelayed(1,1000)
                        }else{
                            iCallBack!!.notifyConnection(true)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate() {
        Log.e(TAG,"**************** Airplay Main Service onCreate ************ ")
        super.onCreate()
        //INITIAL DATA
        mCommonInterfaceImplement = CommonInterfaceImplement(this)
        //INITIAL NOTIFICATION
        startServiceAsForeground()
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG,"**************** Airplay Main Service onStartCommand ************ ")
        intent?.let {
            // Each of these extras must be present, because casting a missing (null) extra to
            // String throws.
            mscale =  intent.getStringExtra("scale") as String
            mfps =  intent.getStringExtra("fps") as String
            localIp =  intent.getStringExtra("local_ip") as String
            Log.e(TAG,"mscale: $mscale mfps: $mfps localIp: $localIp")
        }
        // Clearing the buffers before the servers start keeps packets from an earlier session from
        // being played back in the new one.
        DataList.apply {
            videoListBuffer.clear()
            audioListBuffer.clear()
        }
        startAirPlayServer()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.e(TAG,"**************** Airplay Main Service been stopped ************ ")
        super.onDestroy()
        isServerReg = false
        stopServer()
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.e(TAG,"onBind")
        return mCommonInterfaceImplement
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.e(TAG,"onUnbind")
        isFirstData = true
        return super.onUnbind(intent)
    }

    private fun startAirPlayServer(){
        Log.e(TAG,"isServerReg $isServerReg")
        isFirstData = true
        // A repeated start command while the servers are up only resets isFirstData and does
        // nothing more.
        if(isServerReg)return
        isServerReg = true
        getSystemService(Context.NSD_SERVICE)
        airplayServer = AirplayServer()
        airplayServer?.startServer()
        
        dnsNotifyServer = DNSNotifyServer(this,localIp)
        dnsNotifyServer?.changeDeviceName(DataViewFactory.deviceName)
        // The AirPlay service is advertised on a fixed port, while the RAOP port is taken from
        // whatever port the server actually bound to.
        dnsNotifyServer?.registerAirplay(35097)

        raopServer = RaopServer(this)
        raopServer?.startServer(authIPAddress, mscale, mfps)

        // A port of 0 means the RAOP server did not bind, so the service shows an error toast and
        // shuts everything down; otherwise RAOP is advertised on the bound port.
        if(raopServer?.getPort() == 0){
            Toast.makeText(this, "Error Code[1]", Toast.LENGTH_LONG).show();
            isServerReg = false
            stopServer();
        }else{
            dnsNotifyServer?.registerRAOP(raopServer?.getPort() ?:0)
        }
        Log.e(TAG, "airplay Port = " + raopServer?.airplay_getPort() + ", RaoPort = " + raopServer?.getPort());
    }

    private fun stopServer(){
        Log.e(TAG,"********* Stop airplay server ********** ")
        // The three stop calls run one after another inside a Default-dispatcher coroutine, so
        // onDestroy returns without waiting for them to finish.
        scope.launch {
            dnsNotifyServer?.stop()
            airplayServer?.stopServer()
            raopServer?.stopServer()
        }
    }

    private fun startServiceAsForeground(){
        // This code runs only on Android O or later, and the channel id reuses TAG; on older
        // versions the service is never put in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(TAG," Running on the background", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel)
            val notification: Notification =
                NotificationCompat.Builder(this, TAG)
                    .setContentTitle("")
                    .setContentText("")
                    .build()
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    fun setCallback(callback: ICallBack?) {
        iCallBack = callback
    }

    /**
     * This binder is what onBind returns, and registerCallback stores the client's callback, which
     * the handler and shutdownByPurpose then use.
     */
    class CommonInterfaceImplement(val airplayMainService: AirplayMainService) : ICommonInterface.Stub() {
        override fun registerCallback(iCallBack: ICallBack?) {
            airplayMainService.setCallback(iCallBack)
        }
    }

    //start to mirror
    private fun startPlayerActivity() {
        val intent = Intent()
        intent.setClass(applicationContext, APlayerActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context, and
        // SINGLE_TOP reuses the player if it is already on top.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    //receive video data
    override fun sendVideoData(videoPacket: VideoPacket) {
        DataList.videoListBuffer.add(videoPacket)
        if(raopServer?.getAirplayState() == 1) {
            Log.e(TAG, "airplay is running, ignore video data")
            return
        }
        else if (isServerReg && isFirstData) {
            Log.e(TAG, "sendVideoData isFirstData")
            isFirstData = false
            startPlayerActivity()
            handle.sendEmptyMessageDelayed(1,1000)
        }
    }

    //receive audio data
    override fun sendAudioData(audioPacket: AudioPacket) {
        DataList.audioListBuffer.add(audioPacket)
    }

    //stop mirror
    @Throws(RemoteException::class)
    override fun shutdownByPurpose(code: Int, isAlertShow: Boolean) {
        if (code == AirplayErrorValues.SHUTDOWN) {
            if ((application as StartApp).isMirrorDoing) {
                iCallBack!!.onStateChanged(code, isAlertShow)
            }
        } else if (code == AirplayErrorValues.CONNECTION_ERROR) {
            if (AirplayPlayerActivity.isVideoActivityFinished == 0) {
                val message = Message.obtain()
                message.what = PlayerMsg.Msg_Showhint
                (application as StartApp).broadcastMessage(message)
            } else {
                if ((application as StartApp).isMirrorDoing) {
                    iCallBack!!.onStateChanged(code, isAlertShow)
                }
            }
        } else if(code == 3){
            val message = Message.obtain()
            message.what = PlayerMsg.Msg_Teardown
            (application as StartApp).broadcastMessage(message)
        }
    }

    //start to play the video
    override fun recvPlayUrl(url: String, pos: Double) {
        Log.e(TAG,"recvPlayUrl url:$url pos:$pos")
        val intent = Intent()
        intent.setClass(applicationContext, AirplayPlayerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val bundle = Bundle()
        // The player reads the URL and the start position from the "path" and "position" extras.
        bundle.putString("path", url)
        bundle.putDouble("position", pos)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    //control rate
    override fun recvRate(rate: Int) {
        Log.e(TAG,"recvRate rate:$rate")
        val message = Message.obtain()
        // A rate of 0 pauses playback; any other value, such as 1, resumes it.
        if (rate == 0) {
            message.what = PlayerMsg.Msg_Video_Pause
        } else {
            message.what = PlayerMsg.Msg_Video_Resume
        }
        (application as StartApp).broadcastMessage(message)
    }

    override fun recvStop() {
        Log.e(TAG,"recvStop")
        val message = Message.obtain()
        message.what = PlayerMsg.Msg_Stop
        (application as StartApp).broadcastMessage(message)
    }

    override fun recvSeek(pos: Long) {
        Log.e(TAG,"recvSeek")
        val message = Message.obtain();
        message.what = PlayerMsg.Msg_Video_Seek;
        // The seek position is stored in message.obj as a boxed Long.
        message.obj = pos;
        (application as StartApp).broadcastMessage(message);
    }

    /**
     * Returns 1 for every remote address, whatever its value.
     */
    override fun authConnection(remoteIp: String): Int {
        return 1
    }

}
