package com.sylavik.jar.utils;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.KeyEvent;

import com.sylavik.HassApp;

/**
 * Injects remote-control keys sent by the cloud.
 */
public class InputDevice {
    /**
     * Sends a key press (down, then up) to the current activity on its UI thread. With no current
     * activity the press is injected through Instrumentation on a worker thread.
     */
    public static void sendKeyDown(final int keyCode) {
        LOG.D("sendKeyDown:" + keyCode);
        final Activity activity = HassApp.sCurrActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new Instrumentation().sendKeyDownUpSync(keyCode);
                    } catch (Exception e) {
                        LOG.E("sendKeyDown " + keyCode + " failed: " + e);
                    }
                }
            }).start();
        }
    }
}
