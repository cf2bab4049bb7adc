/*
 * The Application object tracks every live activity through lifecycle callbacks, keeps a named
 * handler registry for broadcasting messages, and stores playback and network settings for the
 * rest of the app. The activity list drives both the shutdown path and the state queries. exit()
 * finishes activities newest first, and once the last one is destroyed with the exit flag set, the
 * process ends. isToupingDoing and the other checks match activity class names by substring.
 */
package com.sylavik.metotv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.sylavik.miracast.StartApp;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;

public class RenderApplication extends StartApp {

    private final static String TAG = "RenderApplication";
    /**
     * Assigned in onCreate; getAppInstance returns null before that runs.
     */
    public static RenderApplication instance;

    private List<Activity> activityList;
    public static AndroidUpnpService upnpService;

    /**
     * HandlerControl fills and empties this map. A concurrent map lets mainBroadcastMessage
     * iterate while other threads register or remove handlers.
     */
    private ConcurrentHashMap<String, Handler> mainHandlerMap = new ConcurrentHashMap<String, Handler>();
    /**
     * Set only by exit(); while it is false, destroying the last activity leaves the process
     * running.
     */
    private boolean exitflag = false;
    private String authToken = "";
    private String mediacodec_reset = "";
    private String airplay_soft_decode = "";
    private boolean isUseAP = false;
    private String macStr = "";
    private boolean dlna_enableijkplayer = false;
    private int nettype = 0;
    private boolean useDefaultIP = false;
    /**
     * A fixed default gateway string that nothing in this class changes.
     */
    private String defaultTvGate = "192.168.128.10";

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        init();
        configUMeng();
        configLogger();
        // Runs last, after logging is configured, so GlobalProxy's device info exists only once
        // onCreate finishes.
        GlobalProxy.setContext(getApplicationContext());
    }
    private void init() {
        // Wrapped so that each single add and remove holds the list's lock.
        activityList = Collections.synchronizedList(new ArrayList<Activity>());

        registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                // Activities are recorded at creation, so the list order matches creation order,
                // which exit() relies on.
                activityList.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                activityList.remove(activity);
                Log.e(TAG, "destroy activity " + activity.getLocalClassName());
                if (exitflag) {
                    // Both conditions must hold. For example, after exit() finishes three
                    // activities, only the third destroy call finds the list empty and calls
                    // System.exit(0).
                    if (activityList.isEmpty()) {
                        Log.e(TAG, "activityList is empty, exit now");
                        System.exit(0);
                    }
                }
            }
        });
    }

    public static RenderApplication getAppInstance() {
        return instance;
    }

    public ConcurrentHashMap<String, Handler> getMainHandlerMap() {
        return mainHandlerMap;
    }

    public static void mainBroadcastMessage(Message m) {
        Iterator<Handler> iter = getAppInstance().getMainHandlerMap().values().iterator();
        while (iter.hasNext()) {
            Handler mHandler = iter.next();
            // Message.obtain(m) makes a fresh copy for each handler because one Message instance
            // can sit in only one queue; with three registered handlers, three copies are sent.
            mHandler.sendMessage(Message.obtain(m));
        }
    }

    @Override
    public void exit() {
        Log.e(TAG, "clear all activities on the back stack.");

        SharedPreferences sp = getApplicationContext().getSharedPreferences("StartActivity", Context.MODE_PRIVATE);
        // commit() writes the cleared StartActivity preferences synchronously, before any activity
        // starts finishing.
        sp.edit().clear().commit();

        exitflag = true;

        // Starting the iterator at size() walks backwards, so the most recently created activity
        // finishes first.
        ListIterator<Activity> listIterator = activityList.listIterator(activityList
                .size());
        while (listIterator.hasPrevious()) {
            Activity activity = listIterator.previous();
            Log.e(TAG, "exit activity " + activity.getLocalClassName());
            activity.finish();
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, before onCreate needs classes from
        // secondary dex files.
        MultiDex.install(this);
    }

    public static void onPause(Activity context) {
        MobclickAgent.onPause(context);
    }

    public static void onResume(Activity context) {
        MobclickAgent.onResume(context);
    }

    private void configUMeng() {
            // Debug mode is turned on unconditionally for the analytics SDK.
            MobclickAgent.setDebugMode(true);
    }
    private void configLogger() {
        // Logs show no thread info or stack lines, and every log line carries the SylavikMetoTV
        // tag.
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)  // Whether to show thread info or not
                .methodCount(0)         // How many method lines to show
                .methodOffset(7)        // Hides internal method calls up to offset
                .tag("SylavikMetoTV")   // Global tag for every log
                .build();

        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
    }
    @Override
    public boolean isToupingDoing() {
        // Returns on the first match. For example, an activity whose local name contains
        // MPlayerActivity makes both this method and isMirrorDoing return true, while
        // VideoActivity satisfies only this one.
        for (Activity activity : activityList) {
            if(activity.getLocalClassName().contains("VideoActivity") ||
                    activity.getLocalClassName().contains("APlayerActivity") ||
                    activity.getLocalClassName().contains("MPlayerActivity")) {
                Log.e(TAG,"find activity " + activity.getLocalClassName());
               return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMirrorDoing() {
        for (Activity activity : activityList) {
            if(activity.getLocalClassName().contains("MPlayerActivity") ||
                    activity.getLocalClassName().contains("APlayerActivity")) {
                Log.e(TAG,"find activity " + activity.getLocalClassName());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAirplayRunning() {
        for (Activity activity : activityList) {
            // Kept separate from isToupingDoing because AirplayPlayerActivity contains none of the
            // name fragments that method looks for.
            if (activity.getLocalClassName().contains("AirplayPlayerActivity")) {
                Log.e(TAG, "find activity " + activity.getLocalClassName());
                return true;
            }
        }
        return false;
    }

    /**
     * The three checks below share the same loop and differ only in the class-name fragment they
     * look for.
     */
    public boolean isVideoPlaying() {
        for (Activity activity : activityList) {
            if (activity.getLocalClassName().contains("VideoActivity")) {
                Log.e(TAG, "find activity " + activity.getLocalClassName());
                return true;
            }
        }
        return false;
    }
    public boolean isMusicPlaying() {
        for (Activity activity : activityList) {
            if (activity.getLocalClassName().contains("MusicActivity")) {
                Log.e(TAG, "find activity " + activity.getLocalClassName());
                return true;
            }
        }
        return false;
    }

    public boolean isImagePlaying() {
        for (Activity activity : activityList) {
            if (activity.getLocalClassName().contains("ImageActivity")) {
                Log.e(TAG, "find activity " + activity.getLocalClassName());
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public String getAuthToken() {
        return this.authToken;
    }

    @Override
    public void setMediacodecReset(String reset) {
        this.mediacodec_reset = reset;
    }

    @Override
    public String getMediacodecReset() {
        return this.mediacodec_reset;
    }

    @Override
    public void setAirplaySoftDecode(String decode) {
        this.airplay_soft_decode = decode;
    }

    @Override
    public String getAirplaySoftDecode() {
        return this.airplay_soft_decode;
    }

    /**
     * Plain field accessors without validation; the values live only in memory and reset when the
     * process restarts.
     */
    public void setUseAP(boolean isUseAP) {
        this.isUseAP = isUseAP;
    }
    public boolean getUseAp() {
        return this.isUseAP;
    }
    @Override
    public void setTmpMac(String macStr) {
        this.macStr = macStr;
    }
    @Override
    public String getTmpMac() {
        return this.macStr;
    }
    public void setDlna_enableijkplayer(boolean b) {
        dlna_enableijkplayer = b;
    }
    public boolean getDlna_enableijkplayer() {
        return dlna_enableijkplayer;
    }
    public void setNetType(int net) {nettype = net;}
    public int getNettype() {return nettype;}

    /**
     * Only the field initializer assigns useDefaultIP in this class, so this returns false.
     */
    public boolean isUseDefaultIP() {
        return useDefaultIP;
    }

    public String getDefaultTvGate() {
        return this.defaultTvGate;
    }

    /**
     * Empty implementations of every callback, so the anonymous subclass in init() overrides only
     * the created and destroyed callbacks.
     */
    public static abstract class SimpleActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
