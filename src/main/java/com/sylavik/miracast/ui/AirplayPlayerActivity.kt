/*
 * Plays a URL pushed by an AirPlay sender in an IJK player on a SurfaceView. onCreate marks the
 * screen alive, reads the intent, shows the preparing view and waits for the surface.
 * surfaceCreated, and onNewIntent when the surface is already valid, call play. playerControl
 * feeds the sender's commands to the main-thread handler as messages. After preparation,
 * Msg_Refresh_Pos repeats every 500 ms to copy position and duration into the companion fields
 * that the AirPlay engine reads. onDestroy stops the messages, releases the player and clears
 * those fields, unless playerControl reports that a newer screen took over.
 */
package com.sylavik.miracast.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Toast
import com.sylavik.common.player.VideoPlayerIJK
import com.sylavik.miracast.R
import com.sylavik.miracast.data.PlayerMsg
import com.sylavik.miracast.utils.playerControl

/**
 * Plays the URL an AirPlay sender pushes (extra "path"), from the fraction "position" of its
 * duration, and obeys the sender's stop, seek, pause and resume through playerControl.
 */
class AirplayPlayerActivity : CommonActivity() {

    companion object {
        const val TAG = "AirplayPlayerActivity"

        /** 0 while this activity lives, 1 otherwise. The AirPlay engine polls it. */
        @JvmField
        @Volatile
        var isVideoActivityFinished = 1

        /** Duration of the playing video in ms, 0 when none is known. */
        @JvmField
        @Volatile
        var realDuration = 0L

        /** Playback position in ms. */
        @JvmField
        @Volatile
        var currentPosition = 0L

        /**
         * Lets Java callers read the flag through a static method; it returns the same field.
         */
        @JvmStatic
        fun isVideoActivityFinished(): Int = isVideoActivityFinished
    }

    private lateinit var videoPlayer: VideoPlayerIJK
    private lateinit var mSurfaceHolder: SurfaceHolder
    private lateinit var mPrepareView: View
    private var control: playerControl? = null
    private var path: String? = null
    private var startFraction = 0.0

    /**
     * Bound to the main looper, so commands posted from any thread run on the UI thread.
     */
    private val handler: Handler by lazy {
        object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                Log.e(TAG, "handleMessage ${msg.what}")
                when (msg.what) {
                    PlayerMsg.Msg_Stop, PlayerMsg.Msg_Teardown -> finish()
                    // The seek target must arrive as a Long in msg.obj; any other type throws
                    // here.
                    PlayerMsg.Msg_Video_Seek -> videoPlayer.seekTo(msg.obj as Long)
                    PlayerMsg.Msg_Video_Pause -> videoPlayer.pause()
                    PlayerMsg.Msg_Video_Resume -> videoPlayer.start()
                    PlayerMsg.Msg_Showhint -> Toast.makeText(this@AirplayPlayerActivity,
                        "The screen mirroring connection was lost", Toast.LENGTH_LONG).show()
                    PlayerMsg.Msg_Refresh_Pos -> {
                        // Reposting itself every 500 ms keeps the companion fields current until
                        // play or onDestroy removes the message.
                        currentPosition = videoPlayer.currentPosition
                        realDuration = videoPlayer.duration
                        sendEmptyMessageDelayed(PlayerMsg.Msg_Refresh_Pos, 500)
                    }
                }
            }
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            Log.e(TAG, "surfaceCreated")
            // play starts only once the surface exists, since loadBySurface needs the holder.
            play()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Log.e(TAG, "surfaceDestroyed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_player)
        // Marks the screen alive before anything else runs.
        isVideoActivityFinished = 0
        parseIntent(intent)
        mPrepareView = findViewById(R.id.media_prepare)
        mPrepareView.visibility = View.VISIBLE
        videoPlayer = VideoPlayerIJK(this)
        mSurfaceHolder = (findViewById<View>(R.id.surface_player) as SurfaceView).holder
        mSurfaceHolder.addCallback(surfaceCallback)
        // The first use of handler here creates it, and command messages can arrive from this
        // point.
        control = playerControl(TAG, handler)
    }

    /** A new URL from the sender while this one plays replaces it. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new URL from now on.
        setIntent(intent)
        parseIntent(intent)
        // When the surface is not valid yet, the pending surfaceCreated calls play with the path
        // just read.
        if (mSurfaceHolder.surface?.isValid == true) play()
    }

    private fun parseIntent(intent: Intent) {
        path = intent.getStringExtra("path")
        startFraction = intent.getDoubleExtra("position", 0.0)
        Log.e(TAG, "path: $path position: $startFraction")
    }

    private fun play() {
        // Without a path nothing loads and the preparing view stays shown.
        val url = path ?: return
        mPrepareView.visibility = View.VISIBLE
        // A replaced URL must not leave the old refresh loop running next to the one the new
        // preparation starts.
        handler.removeMessages(PlayerMsg.Msg_Refresh_Pos)
        videoPlayer.loadBySurface(mSurfaceHolder, url)
        videoPlayer.getIMediaPlayer().apply {
            setOnPreparedListener {
                mPrepareView.visibility = View.GONE
                realDuration = videoPlayer.duration
                // The sender's fraction is scaled by the duration, so 0.25 of 200000 ms seeks to
                // 50000 ms; 0 plays from the start.
                if (startFraction > 0) videoPlayer.seekTo((startFraction * realDuration).toLong())
                videoPlayer.start()
                // Position and duration are kept up to date for the sender from here on.
                handler.sendEmptyMessage(PlayerMsg.Msg_Refresh_Pos)
            }
            setOnCompletionListener {
                Log.e(TAG, "play completed")
                finish()
            }
            setOnErrorListener { _, what, extra ->
                Log.e(TAG, "onError: $what extra: $extra")
                Toast.makeText(this@AirplayPlayerActivity, "MediaPlayer Got A Error!", Toast.LENGTH_LONG).show()
                finish()
                true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy")
        // Clearing all messages ends the refresh loop and drops pending commands before the player
        // is released.
        handler.removeCallbacksAndMessages(null)
        videoPlayer.release()
        // A newer screen that took over the name keeps the playback state.
        if (control?.destroy() == false) return
        // The engine's poll now sees no screen and no playing video.
        isVideoActivityFinished = 1
        realDuration = 0
        currentPosition = 0
    }
}
