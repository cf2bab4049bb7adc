package com.sylavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylavik.jar.ui.HassBaseActivity;
import com.sylavik.jar.utils.LOG;

import org.json.JSONObject;

public class CloudApiReceiver extends BroadcastReceiver {
    static HassBaseActivity _hassActivity = null;

    public static final int UNKNOWN_KEYVALUE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.D("收到广播:" + intent.toString());
        // Broadcasts go only to a registered activity that reports itself active. With none, the
        // intent is logged and dropped.
        if (_hassActivity != null && _hassActivity.isActive())
            _hassActivity.onReceiveCloudApi(context, intent);
    }

    public static void setActivity(HassBaseActivity hassActivity) {
        _hassActivity = hassActivity;
    }

    @Deprecated
    public static void set_FragmentActivity(HassBaseActivity hassActivity) {
        _hassActivity = hassActivity;
    }

    /**
     * Returns UNKNOWN_KEYVALUE (0) when the "content" extra is missing or empty, isn't JSON, has a
     * type other than "key_down", or has a non-integer value. {"type":"key_down","value":"21"}
     * gives 21.
     */
    public static int getKeyCode(Intent intent) {
        String jsonString = intent.getStringExtra("content");
        if (jsonString != null && jsonString.length() > 0) {
            JSONObject json;
            try {
                json = new JSONObject(jsonString);
                if (json.optString("type").equals("key_down")) {
                    return Integer.parseInt(json.optString("value"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return UNKNOWN_KEYVALUE;
    }
}
