/*
 * Wraps an IjkMediaPlayer behind a simpler play, pause, seek and query interface tied to a
 * SurfaceHolder. Each load builds a fresh native player through createPlayer. createPlayer
 * releases the previous player, applies decoding and buffering options and attaches this class's
 * own callbacks. The path and surface holder are kept in fields so that a reload, from
 * setVideoPath or a surface change, can reuse them. The player is prepared asynchronously, and no
 * code here calls start after preparation.
 */
package com.sylavik.common.player;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

public class VideoPlayerIJK {
    /**
     * Updated only from positive sizes reported by the player; both stay 0 until the first such
     * report.
     */
    public int videoHeight = 0; // 视频的高
    public int videoWidth = 0; // 视频的宽

    /**
     * Created on the constructing thread, so completion messages are delivered to that thread's
     * looper.
     */
    public Handler videoMainHandler = new Handler();
    private Context mContext;
    private SurfaceView surfaceView;
    private VideoPlayerListener listener;
    private IMediaPlayer mMediaPlayer = null;
    /**
     * An empty path means no video has been set yet, which setVideoPath uses to decide whether to
     * reload.
     */
    private String mPath = "";
    private SurfaceHolder videoSurfaceHolder = null;
    private static final int HANDLER_MSG_COMPLETION = 1;
    private static final int HANDLER_MSG_VIDEO_SIZE_CHANGED = 2;

    public VideoPlayerIJK(Context context) {
        mContext = context;
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        mContext = context;
        createPlayer();
    }

    /**
     * Stops and releases any existing player before building the new one, so calling this during
     * playback ends that playback.
     */
    private void createPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        IjkMediaPlayer.native_setLogLevel(Log.ERROR);
        // These options apply only to the player built here; a change takes effect at the next
        // load.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seekable", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 102400L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5L);

        mMediaPlayer = ijkMediaPlayer;

        // Every new player gets the internal callbacks, which replace anything set earlier through
        // setListener.
        mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnTimedTextListener(mTimedTextListener);
    }

    /**
     * Needs mPath set. A data source error is only logged and prepareAsync still runs, and the
     * display is attached only when a holder is already known.
     */
    private void load() {
        createPlayer();
        try {
            mMediaPlayer.setDataSource(mPath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (videoSurfaceHolder != null) {
            mMediaPlayer.setDisplay(videoSurfaceHolder);
        }
        mMediaPlayer.prepareAsync();
    }

    public IMediaPlayer getIMediaPlayer() {
        return this.mMediaPlayer;
    }

    /**
     * Stores the holder and path first so later reloads reuse them, then builds and prepares a new
     * player on that surface.
     */
    public void loadBySurface(SurfaceHolder holder, String videoPath) {
        this.videoSurfaceHolder = holder;
        mPath = videoPath;
        createPlayer();
        try {
            mMediaPlayer.setDataSource(videoPath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        mMediaPlayer.setDisplay(holder);
        mMediaPlayer.prepareAsync();
    }

    public long getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public void pause() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    /**
     * 释放播放器资源
     */
    public void release() {
        // Resets before releasing and then drops the reference. Afterwards the query methods
        // return 0 or false, and control calls do nothing until a load creates a new player.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void reset() {
        if (mMediaPlayer != null) mMediaPlayer.reset();
    }

    public void seekTo(long msec) { // 视频的进度
        if (mMediaPlayer != null) mMediaPlayer.seekTo(msec);
    }

    /**
     * Also remembered for later reloads, even when no player currently exists.
     */
    public void setDisplay(SurfaceHolder sh) {
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(sh);
        videoSurfaceHolder = sh;
    }

    /**
     * 监听回调事件
     */
    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
        // The listener must implement each callback type set here. It is attached only to the
        // current player, so a later reload drops it in favour of the internal callbacks.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(listener);
            mMediaPlayer.setOnBufferingUpdateListener(listener);
            mMediaPlayer.setOnCompletionListener(listener);
            mMediaPlayer.setOnErrorListener(listener);
            mMediaPlayer.setOnInfoListener(listener);
            mMediaPlayer.setOnSeekCompleteListener(listener);
        }
    }

    /**
     * 首次设置只记录播放地址，之后再设置则重新加载播放器
     */
    public void setVideoPath(String videoPath) {
        // E.g. setVideoPath(a) only stores a, and a following setVideoPath(b) loads b at once;
        // after loadBySurface the path is non-empty, so every call reloads.
        if ("".equals(mPath)) { // 还未load
            mPath = videoPath;
        } else {
            mPath = videoPath;
            load();
        }
    }


    // surface 改变时重新加载播放器
    private class PlayerSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Every size or format change rebuilds the player from mPath, so the previous playback
            // position is not carried over.
            VideoPlayerIJK.this.load();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }


    public void start() {
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    public void stop() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
    }

    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener =
            new IMediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                    Logger.i("onVideoSizeChanged: width->%d, height->%d", width, height);
                    // Zero sizes are ignored; a valid size also fixes the surface buffer to the
                    // video dimensions.
                    if (width > 0 && height > 0) {
                        videoWidth = width;
                        videoHeight = height;
                        if (videoSurfaceHolder != null) {
                            videoSurfaceHolder.setFixedSize(videoWidth, videoHeight);
                        }
                    }
                }
            };


    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
            new IMediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(IMediaPlayer mp, int percentage) {
                }
            };

    private IMediaPlayer.OnCompletionListener mCompletionListener =
            new IMediaPlayer.OnCompletionListener() {
                public void onCompletion(IMediaPlayer mp) {
                    Logger.i("IJKplayer OnCompletionListener");
                    // The message carries no data; only its code tells the handler that playback
                    // finished.
                    videoMainHandler.sendEmptyMessage(HANDLER_MSG_COMPLETION);
                }
            };

    private IMediaPlayer.OnErrorListener mErrorListener =
            new IMediaPlayer.OnErrorListener() {
                public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
                    // Returning true reports every error as handled to the player.
                    return true;
                }
            };

    private IMediaPlayer.OnInfoListener
            mInfoListener =
            new IMediaPlayer.OnInfoListener() {
                public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {

                    return true;
                }
            };

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {
        }
    };

    private IMediaPlayer.OnSeekCompleteListener
            mSeekCompleteListener =
            new IMediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(IMediaPlayer mp) {
                }
            };

    private IMediaPlayer.OnTimedTextListener mTimedTextListener =
            new IMediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(IMediaPlayer mediaPlayer, IjkTimedText ijkTimedText) {
                }
            };
}
