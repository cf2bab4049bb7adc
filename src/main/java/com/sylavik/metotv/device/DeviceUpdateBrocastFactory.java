package com.sylavik.metotv.device;

import android.content.Context;
import android.content.Intent;

/**
 * Tells this app's receivers that the DLNA device info (GlobalProxy.getDevInfo) changed.
 */
public class DeviceUpdateBrocastFactory {
    public static final String PARAM_DEV_UPDATE = "com.sylavik.metotv.PARAM_DEV_UPDATE";

    public static void sendDevUpdateBrocast(Context context) {
        Intent intent = new Intent(PARAM_DEV_UPDATE);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
