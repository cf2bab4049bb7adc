/*
 * Registers a handler under a name in the application's shared handler map when constructed, so
 * that mainBroadcastMessage reaches it, and removes that name again on destroy.
 */
package com.sylavik.metotv;

import android.os.Handler;

public class HandlerControl {
    private String mName;
    private Handler mHandler;

    public HandlerControl(String name, Handler mHandler) {
        RenderApplication.getAppInstance().getMainHandlerMap().put(name, mHandler);
        this.mName = name;
        this.mHandler = mHandler;
    }

    public void  destroy() {
        RenderApplication.getAppInstance().getMainHandlerMap().remove(mName);
    }
}
