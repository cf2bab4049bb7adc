package com.sylavik.common.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * All the player events VideoPlayerIJK.setListener hands to one listener.
 */
public interface VideoPlayerListener extends IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnSeekCompleteListener {
}
