/*
 * Sends and listens for a connect command that carries a token string. The static
 * sendConnectBrocast puts the token in an extra of a broadcast limited to the sender's package. An
 * instance keeps a context, and register attaches a DMSConnectBrocastReceiver that passes each
 * token to the given listener. Only the first register takes effect until unregister, so a
 * listener given in a later call is ignored.
 */
package com.sylavik.metotv.center;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class DMSConnectBrocastFactory {
    public interface IDMSConnectListener {
        void onConnected(String token);
    }

    /**
     * register and unregister both use this context, so a receiver is always released on the same
     * context it was registered with.
     */
    private Context mContext;

    public DMSConnectBrocastFactory(Context context) {
        mContext = context;

    }

    public static final String MEDIA_RENDERER_CMD_DMS_CONNECT = "com.sylavik.dms.connect_command";

    public static void sendConnectBrocast(Context context, String token) {
        Intent intent = new Intent(MEDIA_RENDERER_CMD_DMS_CONNECT);
        intent.setPackage(context.getPackageName());
        // The receiver reads this "token" extra and hands it to onConnected.
        intent.putExtra("token", token);
        context.sendBroadcast(intent);

    }

    private DMSConnectBrocastReceiver mDMSConnectReceiver;


    /**
     * On API 33 and later the receiver is registered as not exported; the package-scoped broadcast
     * from sendConnectBrocast still reaches it.
     */
    public void register(IDMSConnectListener iDMSConnectListener) {
        if (mDMSConnectReceiver == null) {
            mDMSConnectReceiver = new DMSConnectBrocastReceiver();
            mDMSConnectReceiver.setDMSConnectListener(iDMSConnectListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(
                        mDMSConnectReceiver,
                        new IntentFilter(MEDIA_RENDERER_CMD_DMS_CONNECT),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(
                        mDMSConnectReceiver,
                        new IntentFilter(MEDIA_RENDERER_CMD_DMS_CONNECT));
            }
        }
    }

    public void unregister() {
        if (mDMSConnectReceiver != null) {
            mContext.unregisterReceiver(mDMSConnectReceiver);
            mDMSConnectReceiver = null;
        }
    }


}
