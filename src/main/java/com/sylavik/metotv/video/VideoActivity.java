/*
 * Plays one pushed audio or video item and reports its state to BaseActivity's
 * RenderMediaListener. onCreate uses the layout from getLayoutId, hooks the surface callbacks,
 * registers for DLNA and command broadcasts, then calls open. open builds either player and starts
 * loading. The surface can arrive before or after open; setDisplay attaches it to whichever player
 * exists. The prepared flag gates every command except stop. Once the item is ready, onPrepared
 * starts a once-a-second position report. releasePlayer is the one teardown path shared by a new
 * item, a failure and destroy.
 */
package com.sylavik.metotv.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.sylavik.common.player.VideoPlayerIJK;
import com.sylavik.common.player.VideoPlayerListener;
import com.sylavik.dlna.dmr.MetoGenaEventBrocastFactory;
import com.sylavik.dlna.dmr.RenderMediaListener;
import com.sylavik.metotv.R;
import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.activity.MainActivity;
import com.sylavik.metotv.base.BaseActivity;
import com.sylavik.metotv.center.DlnaMediaModel;
import com.sylavik.metotv.center.DlnaMediaModelFactory;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays the item RenderPlayerService pushed: through VideoPlayerIJK when the IJK player is on,
 * else through the framework player. It reports to BaseActivity's RenderMediaListener and takes
 * play, pause, stop and seek from MetoGenaEventBrocastFactory. A new DLNA item closes it.
 */
public class VideoActivity extends BaseActivity implements SurfaceHolder.Callback, VideoPlayerListener,
        MetoGenaEventBrocastFactory.IGenaEventListener {
    private static final String TAG = "VideoActivity";

    /**
     * Created on the main thread, so positionTask runs on the UI thread beside the player
     * callbacks.
     */
    private final Handler positionHandler = new Handler();
    private MetoGenaEventBrocastFactory genaEventBrocastFactory;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed; open hands the player whatever
     * is held at that moment.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Set only when the IJK player is used; releasePlayer checks it to choose the release path.
     */
    private VideoPlayerIJK ijkPlayer;
    /**
     * The player that commands and position reads go to in both modes; with IJK it is the IJK's
     * own inner player.
     */
    private IMediaPlayer player;
    /**
     * False from releasePlayer until onPrepared; while it is false, onCommand ignores every
     * command but stop, and positionTask reads nothing.
     */
    private boolean prepared = false;
    /**
     * Set when a new DLNA item closes this screen; the new item's state is then not reset.
     */
    private boolean replaced = false;

    /**
     * onCreate reads this before any view lookup; a subclass overrides it to use its own layout.
     */
    protected int getLayoutId() {
        return R.layout.activity_video;
    }

    @Override
    public String getActivityName() {
        return "VideoActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        SurfaceView surfaceView = findViewById(R.id.dlna_surface);
        // A layout without dlna_surface never gets a display, so surfaceHolder stays null and
        // nothing is drawn.
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(this);
        }
        registerDLNAListener();
        genaEventBrocastFactory = new MetoGenaEventBrocastFactory(this);
        genaEventBrocastFactory.register(this);
        open();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // open overwrites the player fields without releasing them, so the old player must be
        // released first.
        releasePlayer();
        open();
    }

    @Override
    protected void onDestroy() {
        genaEventBrocastFactory.unregister();
        unregisterDlnaListener();
        releasePlayer();
        RenderMediaListener listener = getRenderMediaListener();
        // A screen replaced by a new DLNA item must not report a stop, or it would reset the new
        // item's state.
        if (!replaced && listener != null) {
            listener.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onDLNAReconnect() {
        // Only records the takeover for onDestroy.
        replaced = true;
        super.onDLNAReconnect();
    }

    private void open() {
        DlnaMediaModel mediaModel = DlnaMediaModelFactory.createFromIntent(getIntent());
        Log.e(TAG, "open [" + mediaModel.getTitle() + "] " + mediaModel.getUrl());
        ((TextView) findViewById(R.id.dlna_title)).setText(mediaModel.getTitle());
        RenderMediaListener listener = getRenderMediaListener();
        if (listener != null) {
            listener.transition();
        }
        try {
            // The application setting picks the player for each opened item.
            if (RenderApplication.getAppInstance().getDlna_enableijkplayer()) {
                ijkPlayer = new VideoPlayerIJK(this);
                // The holder may still be null here; surfaceCreated later hands it over through
                // setDisplay.
                ijkPlayer.loadBySurface(surfaceHolder, mediaModel.getUrl());
                // after the load, which builds the player the listener goes to
                ijkPlayer.setListener(this);
                // Pointing player at the IJK's inner player lets onCommand and positionTask work
                // the same in both modes.
                player = ijkPlayer.getIMediaPlayer();
            } else {
                player = new AndroidMediaPlayer();
                // All listeners are set before setDataSource and prepareAsync, so no preparation
                // or error callback is missed.
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setOnSeekCompleteListener(this);
                player.setDataSource(mediaModel.getUrl());
                // Without a surface yet, the display is attached later when surfaceCreated calls
                // setDisplay.
                if (surfaceHolder != null) {
                    player.setDisplay(surfaceHolder);
                }
                player.prepareAsync();
            }
        } catch (Exception e) {
            Log.e(TAG, "player failed: " + e);
            // Any failure while building or loading the player, such as a bad URL, takes the same
            // path as a playback error.
            onPlayerFailed();
        }
    }

    /**
     * Reports the stop and tells the screens (message 9) that the player cannot play this.
     */
    private void onPlayerFailed() {
        // The screen is not finished here; it only drops the player and reports the stop.
        releasePlayer();
        RenderMediaListener listener = getRenderMediaListener();
        if (listener != null) {
            listener.stop();
        }
        Message message = Message.obtain();
        // The failure is broadcast through RenderApplication, not shown by this screen.
        message.what = MainActivity.PLAYER_NOT_SUPPORT;
        RenderApplication.mainBroadcastMessage(message);
    }

    private void releasePlayer() {
        // The pending position report is removed and prepared is cleared before the player is
        // dropped, so positionTask never reads a released player.
        positionHandler.removeCallbacks(positionTask);
        prepared = false;
        // In IJK mode player is the IJK's inner player, so only one release is made; the else
        // keeps the same player from being released twice.
        if (ijkPlayer != null) {
            ijkPlayer.release();
        } else if (player != null) {
            player.release();
        }
        ijkPlayer = null;
        player = null;
    }

    /**
     * The holder is kept for the next open and also attached to the current player, if there is
     * one.
     */
    private void setDisplay(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (ijkPlayer != null) {
            ijkPlayer.setDisplay(holder);
        } else if (player != null) {
            player.setDisplay(holder);
        }
    }

    /**
     * Reports the position once a second while prepared.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            RenderMediaListener listener = getRenderMediaListener();
            if (prepared && listener != null) {
                // Milliseconds become whole seconds, so 83500 ms is reported as 83.
                listener.positionChanged((int) (player.getCurrentPosition() / 1000));
            }
            // The task reposts itself whatever the state; only removeCallbacks in releasePlayer
            // ends the loop.
            positionHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCommand(String cmd, int position) {
        Log.e(TAG, "command " + cmd + " " + position);
        // Stop is honoured even before preparation, so a load that never completes can still be
        // closed.
        if (MetoGenaEventBrocastFactory.CMD_STOP.equals(cmd)) {
            finish();
            return;
        }
        // Play, pause and seek arriving before onPrepared are dropped, not queued.
        if (!prepared) {
            return;
        }
        RenderMediaListener listener = getRenderMediaListener();
        if (MetoGenaEventBrocastFactory.CMD_PLAY.equals(cmd)) {
            player.start();
            if (listener != null) {
                listener.start();
            }
        } else if (MetoGenaEventBrocastFactory.CMD_PAUSE.equals(cmd)) {
            player.pause();
            if (listener != null) {
                listener.pause();
            }
        } else if (MetoGenaEventBrocastFactory.CMD_SEEK.equals(cmd)) {
            // The new position is reported by onSeekComplete once the seek lands.
            player.seekTo(position);
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Set before start, so commands are accepted from the moment playback begins.
        prepared = true;
        mp.start();
        RenderMediaListener listener = getRenderMediaListener();
        if (listener != null) {
            // Duration is reported in whole seconds, like the position.
            listener.durationChanged((int) (mp.getDuration() / 1000));
            listener.start();
        }
        // The first position report runs at once; the task then repeats every second.
        positionHandler.post(positionTask);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        RenderMediaListener listener = getRenderMediaListener();
        if (listener != null) {
            // The end is reported first; finish then leads to onDestroy, which also reports a stop
            // unless replaced is set.
            listener.endOfMedia();
        }
        finish();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.e(TAG, "player error " + what + "/" + extra);
        onPlayerFailed();
        // Returning true marks the error as handled, so the framework player does not go on to
        // call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        RenderMediaListener listener = getRenderMediaListener();
        if (listener != null) {
            listener.positionChanged((int) (mp.getCurrentPosition() / 1000));
        }
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // No info code is handled.
        return false;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface is attached to the current player and kept for later opens.
        setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is detached from the surface that is going away.
        setDisplay(null);
    }
}
