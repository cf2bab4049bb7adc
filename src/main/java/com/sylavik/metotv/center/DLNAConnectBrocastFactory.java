/*
 * Defines the remote-device-connect action and sends it as a broadcast limited to the sender's own
 * package, which BaseActivity's receiver turns into a call to onDLNAReconnect.
 */
package com.sylavik.metotv.center;

import android.content.Context;
import android.content.Intent;

public class DLNAConnectBrocastFactory {
    public static final String DLNA_REMOTE_DEVICE_CONNECT = "dlna_remote_device_connect";

    public static void sendRemoteDeviceConnectEvent(Context context) {
        Intent intent = new Intent(DLNA_REMOTE_DEVICE_CONNECT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

}
