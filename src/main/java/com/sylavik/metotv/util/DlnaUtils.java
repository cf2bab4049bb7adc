package com.sylavik.metotv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylavik.metotv.RenderApplication;
import com.sylavik.metotv.datastore.LocalConfigSharePreference;
import com.sylavik.miracast.utils.CommonFunKt;

/**
 * DLNA device settings, kept in LocalConfigSharePreference.
 */
public class DlnaUtils {
    private static final String UUID_PREFIX = "dev_uuid_prefix";

    public static void setStreamPort(Context context, int port) {
        LocalConfigSharePreference.commitStreamPort(context, port);
    }

    public static String getDevUUID(Context context) {
        return LocalConfigSharePreference.getDevUUID(context);
    }

    public static void setRoomName(Context context, String roomName) {
        LocalConfigSharePreference.commitRoomName(context, roomName);
    }

    public static void setDevName(Context context, String devName) {
        LocalConfigSharePreference.commitDevName(context, devName);
    }

    public static void setDevUUID(Context context, String uuid) {
        LocalConfigSharePreference.commitDevUUID(context, uuid);
    }

    /**
     * 12 lower-case hex digits for the front of the device UUID: the app's MAC (tmpMac, else the
     * wlan0/eth0 one) without colons. Without a usable MAC, a random one is made once and kept.
     */
    public static String create12BitUUID(Context context) {
        String mac = RenderApplication.getAppInstance().getTmpMac();
        if (mac.isEmpty()) {
            mac = CommonFunKt.getLocalMacAddress();
        }
        mac = mac.replace(":", "").toLowerCase();
        if (mac.length() != 12 || mac.equals("000000000000")) {
            SharedPreferences sp = context.getSharedPreferences(LocalConfigSharePreference.preference_name, Context.MODE_PRIVATE);
            mac = sp.getString(UUID_PREFIX, "");
            if (mac.length() != 12) {
                mac = WifiManager.generateRandomMacAddress().replace(":", "").toLowerCase();
                sp.edit().putString(UUID_PREFIX, mac).commit();
            }
        }
        return mac;
    }
}
