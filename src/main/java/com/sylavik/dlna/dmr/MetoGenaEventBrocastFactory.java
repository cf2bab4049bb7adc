package com.sylavik.dlna.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Carries the control point's transport commands (play, pause, stop, seek) from MetoMediaPlayer
 * to the open player screen as package-scoped broadcasts. Each factory instance owns at most one
 * receiver, so it delivers to one listener.
 */
public class MetoGenaEventBrocastFactory {
    public interface IGenaEventListener {
        /**
         * @param cmd      one of the CMD_ values
         * @param position the seek target in milliseconds (CMD_SEEK only)
         */
        void onCommand(String cmd, int position);
    }

    public static final String MEDIA_RENDERER_CMD = "com.sylavik.dmr.transport_command";
    public static final String CMD_PLAY = "play";
    public static final String CMD_PAUSE = "pause";
    public static final String CMD_STOP = "stop";
    public static final String CMD_SEEK = "seek";

    private Context mContext;
    private BroadcastReceiver mReceiver;

    public MetoGenaEventBrocastFactory(Context context) {
        mContext = context;
    }

    public static void sendCommand(Context context, String cmd, int position) {
        Intent intent = new Intent(MEDIA_RENDERER_CMD);
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", cmd);
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
    }

    /**
     * While registered, a second call is ignored and the first listener stays.
     */
    public void register(final IGenaEventListener listener) {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String cmd = intent.getStringExtra("cmd");
                    if (cmd != null) {
                        listener.onCommand(cmd, intent.getIntExtra("position", 0));
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, new IntentFilter(MEDIA_RENDERER_CMD),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, new IntentFilter(MEDIA_RENDERER_CMD));
            }
        }
    }

    public void unregister() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
