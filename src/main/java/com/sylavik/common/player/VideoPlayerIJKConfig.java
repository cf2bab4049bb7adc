/*
 * Switches IJK player use on or off. When it is on, this class loads the native libraries and
 * starts native profiling, and unInit ends that profiling again.
 */
package com.sylavik.common.player;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 使用IJK播放器
 */
public class VideoPlayerIJKConfig {
    /**
     * Remembered so that unInit ends profiling only when init enabled the player and loaded it.
     */
    public static boolean IJKPlayerEnable = false;

    public static boolean init(boolean enable) {
        IJKPlayerEnable = enable;
        // Disabling always succeeds and loads nothing.
        if (!enable) {
            return true;
        }
        boolean library_load = true;
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            library_load = false;
            IJKPlayerEnable = false;
        }
        return library_load;
    }

    public static void unInit() {
        if (!IJKPlayerEnable) {
            return;
        }
        try {
            IjkMediaPlayer.native_profileEnd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
