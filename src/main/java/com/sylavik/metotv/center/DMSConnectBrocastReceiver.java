/*
 * Receives the connect-command broadcast and passes its token extra to the listener set through
 * setDMSConnectListener. A broadcast with no action, or one arriving before any listener is set,
 * is dropped. Any other action is ignored by the case-insensitive match in forwardConnectCommand.
 */
package com.sylavik.metotv.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DMSConnectBrocastReceiver extends BroadcastReceiver {
    private DMSConnectBrocastFactory.IDMSConnectListener mDMSConnectListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
         if (mDMSConnectListener != null) {
            forwardConnectCommand(intent);
        }

    }

    public void setDMSConnectListener(DMSConnectBrocastFactory.IDMSConnectListener mDMSConnectListener) {
        this.mDMSConnectListener = mDMSConnectListener;
    }

    private void forwardConnectCommand(Intent intent) {
        if (intent.getAction().equalsIgnoreCase(DMSConnectBrocastFactory.MEDIA_RENDERER_CMD_DMS_CONNECT)) {
            Bundle bundle = intent.getExtras();
            // If the token extra is absent, getString returns null, and that null goes to the
            // listener unchanged.
            String token = bundle.getString("token");
            mDMSConnectListener.onConnected(token);
        }
    }
}
