/*
 * Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player): keeps the options the project
 * sets and plays through android.media.MediaPlayer (see AndroidMediaPlayer). There is no native
 * code to load. As in ijkplayer, "start-on-prepared" (default 1) starts playback once prepared.
 */
package tv.danmaku.ijk.media.player;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class IjkMediaPlayer extends AndroidMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** Android log priorities; ijkplayer's levels use the same numbers. */
    private static int sLogLevel = Log.INFO;
    private static boolean sLibLoaded = false;

    private final Map<String, String> mOptions = new HashMap<>();

    public IjkMediaPlayer() {
        super();
    }

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        synchronized (IjkMediaPlayer.class) {
            if (!sLibLoaded) {
                sLibLoaded = true;
                log("libraries loaded (framework player, nothing native)");
            }
        }
    }

    public static void native_setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void native_profileBegin(String libName) {
        log("profile begin " + libName);
    }

    public static void native_profileEnd() {
        log("profile end");
    }

    public void setOption(int category, String name, String value) {
        mOptions.put(category + ":" + name, value);
        log("option " + category + ":" + name + "=" + value);
    }

    public void setOption(int category, String name, long value) {
        setOption(category, name, String.valueOf(value));
    }

    @Override
    protected void notifyOnPrepared() {
        if (!"0".equals(mOptions.get(OPT_CATEGORY_PLAYER + ":start-on-prepared"))) start();
        super.notifyOnPrepared();
    }

    private static void log(String msg) {
        if (sLogLevel <= Log.DEBUG) Log.d(TAG, msg);
    }
}
